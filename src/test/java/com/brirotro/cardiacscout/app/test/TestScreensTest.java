package com.brirotro.cardiacscout.app.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brirotro.cardiacscout.R;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TestScreensTest {

    private static File csv(File dir, String name, String header, String value, int rows) throws Exception {
        File file = new File(dir, name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(header + "\n");
            for (int i = 0; i < rows; i++) {
                writer.write(value + "\n");
            }
        }
        return file;
    }

    @Test
    public void afibStartConditionIsApplied() {
        TestAFIBActivity activity = Robolectric.buildActivity(TestAFIBActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etMode)).setText("7");
        activity.findViewById(R.id.btMode).performClick();
        assertEquals(7, TestAFIBActivity.Companion.getMode());
        assertEquals("ok", ShadowToast.getTextOfLatestToast());
        // not a whole number: left as it was
        ((EditText) activity.findViewById(R.id.etMode)).setText("-1");
        activity.findViewById(R.id.btMode).performClick();
        assertEquals(7, TestAFIBActivity.Companion.getMode());
    }

    @Test
    public void abRunComparesPredictionsWithLabels() throws Exception {
        File dir = Files.createTempDirectory("ab").toFile();
        File rri = csv(dir, "rri_1.csv", "rri", "800", 120);
        File afib = csv(dir, "afib_1.csv", "afib", "0", 150);
        TestABActivity activity = Robolectric.buildActivity(TestABActivity.class).setup().get();
        activity.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(rri)));
        activity.onActivityResult(102, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(afib)));

        TextView sum = activity.findViewById(R.id.tvSum);
        String expected = activity.getString(R.string.test_ab_sum, "100");
        for (int i = 0; i < 100 && !expected.equals(sum.getText().toString()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // 120 RR values give 2 predictions of 50, compared with the first 100 labels
        assertEquals(expected, sum.getText().toString());
        assertEquals(100, ((RecyclerView) activity.findViewById(R.id.rv)).getAdapter().getItemCount());
    }

    @Test
    public void wrongFileIsRefused() throws Exception {
        File dir = Files.createTempDirectory("ab").toFile();
        TestABActivity activity = Robolectric.buildActivity(TestABActivity.class).setup().get();
        activity.onActivityResult(101, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(csv(dir, "afib_2.csv", "afib", "1", 1))));
        assertEquals(activity.getString(R.string.test_ab_error_selecte_rri), ShadowToast.getTextOfLatestToast());
    }
}
