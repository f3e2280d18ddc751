/*
 * Checks that Logs writes to per-tag files under the logs directory only while LogManager's switch
 * is on, and that AppCore.handleDevice writes to the Patch file. The switch is global, so the test
 * turns it off again at the end.
 */
package app.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.log.Logs;
import app.ui.util.StoragePaths;
import com.brirotro.baselibrary.log.LogManager;
import com.brirotro.cardiacscout.model.DeviceModel;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppCoreLoggingTest {

    @Test
    public void logLinesReachFilesWhileTheSwitchIsOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppCore core = AppCore.Companion.getInstance(context);
        File logs = new File(StoragePaths.INSTANCE.getLogsDir(context));

        // With the switch off, the Quiet file must not even be created.
        LogManager.getInstance().setLogEnabled(false);
        Logs.INSTANCE.info("Quiet", "not written");
        assertFalse(new File(logs, "Quiet/logs_0.txt").exists());

        LogManager.getInstance().setLogEnabled(true);
        Logs.INSTANCE.info("Net", "request %s", "login");
        File net = new File(logs, "Net/logs_0.txt");
        // The %s argument is formatted in, so the file holds "request login".
        assertTrue(written(net).contains("request login"));

        DeviceModel device = new DeviceModel("AA:BB:CC:DD:EE:0F");
        device.setName("VV330");
        // Only a non-empty Patch log is required; its content is not checked.
        core.handleDevice(device);
        assertFalse(written(new File(logs, "Patch/logs_0.txt")).isEmpty());
        LogManager.getInstance().setLogEnabled(false);
    }

    /** The writers append on their own background thread; waits up to five seconds for it. */
    private static String written(File file) throws Exception {
        // 250 polls of 20 ms give the five seconds; a file still missing yields an empty string,
        // not an exception.
        for (int i = 0; i < 250 && file.length() == 0; i++) {
            Thread.sleep(20);
        }
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }
}
