/*
 * Drives FileLogHandler directly with Bundle messages and checks its rotation. Lines are appended
 * to the newest numbered file in the folder until that file reaches the size limit, and then a
 * file with the next number is started.
 */
package app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileLogRotationTest {

    /**
     * Builds the message the handler reads, with the folder path and the text under the handler's
     * own keys. It calls handleMessage synchronously, so no looper has to run.
     */
    private static void write(FileLogHandler handler, File folder, String line) {
        Bundle data = new Bundle();
        data.putString(FileLogHandler.Companion.getFolderKey(), folder.getAbsolutePath());
        data.putString(FileLogHandler.Companion.getMessageKey(), line);
        Message message = Message.obtain();
        message.setData(data);
        handler.handleMessage(message);
    }

    @Test
    public void newestFileIsReusedUntilItReachesTheSizeLimit() throws Exception {
        File folder = new File(Files.createTempDirectory("logs").toFile(), "Live");
        FileLogHandler handler = new FileLogHandler(Looper.getMainLooper(), 20);
        String line = "0123456789";
        // Ten characters plus the line separator, which is 11 bytes where that separator is a
        // newline. One line leaves logs_0 at 11 bytes, under the limit of 20 given to the
        // constructor, and two lines bring it to 22.
        int lineBytes = (line + System.lineSeparator()).length();

        write(handler, folder, line);
        write(handler, folder, line);
        assertEquals(2L * lineBytes, new File(folder, "logs_0.txt").length());
        assertFalse(new File(folder, "logs_1.txt").exists());

        // logs_0 has reached 20 bytes: the next line starts logs_1
        write(handler, folder, line);
        assertEquals(lineBytes, new File(folder, "logs_1.txt").length());
        assertEquals(2L * lineBytes, new File(folder, "logs_0.txt").length());

        // lines without a folder or text are dropped
        write(handler, folder, "");
        assertEquals(lineBytes, new File(folder, "logs_1.txt").length());
        assertTrue(new File(folder, "logs_1.txt").exists());
    }
}
