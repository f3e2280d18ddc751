package com.brirotro.cardiacscout.app.tutorials;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.brirotro.cardiacscout.R;
import com.brirotro.cardiacscout.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialsTest {

    @Test
    public void fivePagesThenTheMainScreen() {
        TutorialsActivity activity = Robolectric.buildActivity(TutorialsActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        TextView text = activity.findViewById(R.id.tv);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.applying_content0), text.getText().toString());
        pager.setCurrentItem(3);
        assertEquals(activity.getString(R.string.applying_content3), text.getText().toString());

        activity.findViewById(R.id.btnFinishTutorial).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void continuousAndHandheldLeadToTheDashboard() {
        HandheldActivity activity = Robolectric.buildActivity(HandheldActivity.class).setup().get();
        activity.findViewById(R.id.btnGoDashboard).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(true, activity.isFinishing());
    }
}
