package com.brirotro.cardiacscout.app.test;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.brirotro.cardiacscout.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TestScreensTest {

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
}
