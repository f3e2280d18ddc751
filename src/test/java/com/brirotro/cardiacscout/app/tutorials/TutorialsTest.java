/*
 * Robolectric tests that the tutorial is reached from the dashboard's default banner and shows
 * five pages whose text follows the current page. They also check that the finish buttons of the
 * tutorial and handheld screens start MainActivity.
 */
package com.brirotro.cardiacscout.app.tutorials;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.brirotro.cardiacscout.R;
import app.device.DeviceTestHost;
import com.brirotro.cardiacscout.app.MainActivity;
import com.brirotro.cardiacscout.app.topview.TopFatherView;
import com.brirotro.cardiacscout.device.server.TransmissionServer;
import com.brirotro.cardiacscout.presenter.MainPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TutorialsTest {

    @Test
    public void fivePagesThenTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device host is reset and signed in, and the device service is started, before the
        // dashboard is built.
        DeviceTestHost.reset();
        DeviceTestHost.signIn(app);
        ServiceController<TransmissionServer> service = DeviceTestHost.startService(app);
        // a tap on the dashboard's default banner
        ActivityController<MainActivity> dashboard =
                Robolectric.buildActivity(MainActivity.class, MainPresenter.Companion.newIntent(app)).setup();
        // The banner lives in the view of the first dashboard fragment.
        TopFatherView top = dashboard.get().getMFragments()[0].getView().findViewById(R.id.topView);
        top.getDefaultView().findViewById(R.id.tvMessage).performClick();
        TutorialsActivity activity = Robolectric.buildActivity(TutorialsActivity.class,
                shadowOf(dashboard.get()).getNextStartedActivity()).setup().get();
        // Torn down once the tutorial screen is built; the rest of the test uses only that screen.
        dashboard.pause().stop().destroy();
        service.destroy();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        TextView text = activity.findViewById(R.id.tv);
        assertEquals(5, pager.getAdapter().getCount());
        // The text below the pager follows the current page: content0 on page 0, then content3
        // after the move to page 3.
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
        // After starting the dashboard, the handheld screen finishes itself.
        assertEquals(true, activity.isFinishing());
    }
}
