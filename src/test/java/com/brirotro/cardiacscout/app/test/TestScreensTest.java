/*
 * Robolectric tests of the app's test screens: the AFib start-condition input, clearing the log
 * folders, opening the on/off screen, uploading a fake AFib event to a local CloudServer, and an
 * A/B run that compares predictions from an RR-interval file with a label file. Work that
 * completes off the main thread is awaited through its toast or through the size of the result
 * list.
 */
package com.brirotro.cardiacscout.app.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import app.api.CloudTest;
import app.ui.util.StoragePaths;
import com.brirotro.cardiacscout.R;
import com.brirotro.cardiacscout.model.Account;
import com.brirotro.sdk.data.stream.afib.EventHandler;

import cloud.CloudServer;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TestScreensTest {

    @Test
    public void afibStartConditionIsApplied() {
        TestAFIBActivity activity = Robolectric.buildActivity(TestAFIBActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etMode)).setText("7");
        // Mode 7 sets the screen's mode and leaves the EventHandler start and end counts at 10 and
        // 7.
        activity.findViewById(R.id.btMode).performClick();
        assertEquals(7, TestAFIBActivity.Companion.getMode());
        assertEquals(10, EventHandler.startCount);
        assertEquals(7, EventHandler.endCount);
        assertEquals("ok", ShadowToast.getTextOfLatestToast());
        // not a whole number: left as it was
        ((EditText) activity.findViewById(R.id.etMode)).setText("-1");
        // -1 is not taken, so the mode keeps its previous value of 7.
        activity.findViewById(R.id.btMode).performClick();
        assertEquals(7, TestAFIBActivity.Companion.getMode());
    }

    @Test
    public void clearLogsEmptiesTheTestFolders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One file in each folder the clear action covers: the SDK log under the external files
        // dir, the app's logs dir and the AFib data folder in external storage.
        File[] files = {new File(app.getExternalFilesDir(null), "vitalsdk/a/sdk.log"),
                new File(StoragePaths.INSTANCE.getLogsDir(app), "app.log"),
                new File(Environment.getExternalStorageDirectory(), "BriroTro/afib/data.txt")};
        for (File f : files) {
            f.getParentFile().mkdirs();
            // A single byte makes each file exist before the clear.
            Files.write(f.toPath(), new byte[]{1});
        }
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        activity.findViewById(R.id.btClearLog).performClick();
        // Clearing completes asynchronously, and the Success toast marks its end.
        CloudTest.await(() -> "Success".equals(ShadowToast.getTextOfLatestToast()));
        for (File f : files) {
            assertFalse(f.exists());
            // The files are deleted, but their folders are kept.
            assertTrue(f.getParentFile().isDirectory());
        }
    }

    @Test
    public void onOffOpensFromTheTestMenu() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        activity.findViewById(R.id.btOnOff).performClick();
        Intent onOff = shadowOf(activity).getNextStartedActivity();
        assertEquals(TestOnOffActivity.class.getName(), onOff.getComponent().getClassName());
        // Built from the started intent to check that the screen sets up with it.
        Robolectric.buildActivity(TestOnOffActivity.class, onOff).setup();
    }

    @Test
    public void fakeAfibEventFromTheAssetIsUploaded() throws Exception {
        CloudServer server = CloudTest.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Account ann = CloudTest.emailSignedIn(server, app, "ann@example.com", "abc123");

            TestEventActivity activity = Robolectric.buildActivity(TestEventActivity.class).setup().get();
            activity.findViewById(R.id.btAFib).performClick();
            // The upload is awaited through its Success toast before the server is queried.
            CloudTest.await(() -> "Success".equals(ShadowToast.getTextOfLatestToast()));
            // 30 to 100 one-second ECG lines of the asset, then the AFib event over them
            int seconds = server.healthDataCount(ann.getAccountId());
            assertTrue(seconds >= 30 && seconds <= 100);
            JsonObject event = server.eventsOf(ann.getAccountId()).get(0);
            assertEquals("AF", event.get("eventType").getAsString());
            // The event spans exactly the uploaded seconds: seconds × 1000 ms between its start
            // and end.
            assertEquals(seconds * 1000L, event.get("endTime").getAsLong() - event.get("startTime").getAsLong());
        } finally {
            server.stop();
        }
    }

    @Test
    public void abRunComparesPredictionsWithLabels() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 50 regular RR intervals (predicted 0), then 50 irregular ones (predicted 1)
        StringBuilder rri = new StringBuilder("rri\n");
        StringBuilder afib = new StringBuilder("afib\n");
        for (int i = 0; i < 100; i++) {
            // Ten comma-separated intervals per line, ending the line after every tenth (i % 10 ==
            // 9); the first 50 are 800 ms, then 500 and 1100 alternate.
            rri.append(i < 50 ? 800 : i % 2 == 0 ? 500 : 1100).append(i % 10 == 9 ? "\n" : ",");
            // Labels are 0 for rows 0–49 and 1 for rows 50–97, with 9 at row 98 and 0 at row 99.
            afib.append(i < 50 ? "0" : i == 98 ? "9" : i == 99 ? "0" : "1").append("\n");
        }
        // Both files are written to the cache dir and handed to the screen below as file URIs.
        File rriFile = new File(app.getCacheDir(), "rri_1.csv");
        File afibFile = new File(app.getCacheDir(), "afib_1.csv");
        Files.write(rriFile.toPath(), rri.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(afibFile.toPath(), afib.toString().getBytes(StandardCharsets.UTF_8));

        TestABActivity activity = Robolectric.buildActivity(TestABActivity.class).setup().get();
        ShadowActivity screen = shadowOf(activity);
        activity.findViewById(R.id.btSelectRri).performClick();
        // Each select button starts a picker; answering it with RESULT_OK and the file's URI feeds
        // that file to the screen.
        screen.receiveResult(screen.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(rriFile)));
        activity.findViewById(R.id.btSelectAfib).performClick();
        screen.receiveResult(screen.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(afibFile)));

        RecyclerView list = activity.findViewById(R.id.rv);
        // There is one list row per interval, so 100 rows mean both files were read and compared.
        CloudTest.await(() -> list.getAdapter().getItemCount() == 100);
        // Rows 0–49 are predicted 0 and labelled 0, giving 50; rows 50–97 are predicted 1 and
        // labelled 1, giving 48.
        assertEquals(activity.getString(R.string.test_ab_match00, "50"), text(activity, R.id.tvMatch00));
        assertEquals(activity.getString(R.string.test_ab_match11, "48"), text(activity, R.id.tvMatch11));
        // the 1/0 mismatch and the 9 label
        assertEquals(activity.getString(R.string.test_ab_miss, "2"), text(activity, R.id.tvMis));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
