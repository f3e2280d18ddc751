/*
 * Checks the about screen against a connected device, and checks god mode's effect on the main
 * screen. setUp prepares the test host and starts TransmissionServer through it. The test places a
 * DeviceModel in BaseDeviceManager's companion before building MainActivity and AboutActivity,
 * then lays out the list so its rows exist before reading them. tearDown destroys both activities
 * and the service, then turns off the two logging flags that god mode sets, so that state does not
 * carry into later tests.
 */
package com.brirotro.cardiacscout.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config2.AppConstants;
import app.device.DeviceTestHost;
import app.device.manager.BaseDeviceManager;
import app.device.manager.ConnectionState;
import com.brirotro.baselibrary.log.LogManager;
import com.brirotro.cardiacscout.R;
import com.brirotro.cardiacscout.app.MainActivity;
import com.brirotro.cardiacscout.device.server.TransmissionServer;
import com.brirotro.cardiacscout.model.DeviceModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** The about screen's version rows, and ten taps on the first row turning on god mode. */
@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {
    /**
     * The controllers are kept in fields so tearDown can drive each lifecycle to destroy.
     */
    private ServiceController<TransmissionServer> service;
    private ActivityController<MainActivity> main;
    private ActivityController<AboutActivity> about;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceTestHost.reset();
        DeviceTestHost.signIn(app);
        DeviceTestHost.bluetoothReady(app, true);
        service = DeviceTestHost.startService(app);
    }

    @After
    public void tearDown() {
        about.pause().stop().destroy();
        main.pause().stop().destroy();
        service.destroy();
        // The tenth tap changes these flags globally; resetting them keeps later tests starting
        // with logging off.
        AppConstants.logEnabled = false;
        LogManager.getInstance().setLogEnabled(false);
    }

    /**
     * Joins title and message as "title=message" so one assertEquals checks both.
     * findViewHolderForAdapterPosition returns null until the RecyclerView has been measured and
     * laid out.
     */
    private static String row(RecyclerView rv, int position) {
        View item = rv.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) item.findViewById(R.id.tvTtitle)).getText() + "=" + ((TextView) item.findViewById(R.id.tvMessage)).getText();
    }

    @Test
    public void versionRowsAndTenTapsForGodMode() {
        DeviceModel patch = new DeviceModel("AA:BB:CC:DD:EE:01");
        patch.setHwVersion("3");
        patch.setFwVersion("1.4.0.0006");
        // The patch is made the connected device before either screen is built, and rows 2 and 3
        // are expected to echo its hardware version "3" and firmware version "1.4.0.0006".
        BaseDeviceManager.Companion.setConnectedDevice(patch);
        BaseDeviceManager.Companion.setConnectState(ConnectionState.Connected);
        // The main screen is built as well because its tvTest view is where god mode becomes
        // visible.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        about = Robolectric.buildActivity(AboutActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AboutActivity activity = about.get();
        RecyclerView rv = activity.findViewById(R.id.rv);
        // Measures at exactly 480 by 800 and lays out, so the adapter binds view holders for the
        // first rows.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        // The first two rows do not depend on the patch set above.
        assertEquals(activity.getString(R.string.about_app_title) + "=1.0.0", row(rv, 0));
        assertEquals(activity.getString(R.string.about_sdk_title) + "=1.2.0", row(rv, 1));
        assertEquals(activity.getString(R.string.about_hw_title) + "=3", row(rv, 2));
        assertEquals(activity.getString(R.string.about_fw_title) + "=1.4.0.0006", row(rv, 3));

        View first = rv.findViewHolderForAdapterPosition(0).itemView;
        View testButton = main.get().findViewById(R.id.tvTest);
        // Nine taps are one short: logging stays off and the test button stays gone. The tenth tap
        // enables logging, shows the toast, and reveals the button.
        for (int i = 0; i < 9; i++) {
            first.performClick();
        }
        assertFalse(AppConstants.logEnabled);
        assertEquals(View.GONE, testButton.getVisibility());
        first.performClick();
        assertTrue(LogManager.getInstance().isLogEnabled());
        assertEquals("God Mode", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, testButton.getVisibility());
    }
}
