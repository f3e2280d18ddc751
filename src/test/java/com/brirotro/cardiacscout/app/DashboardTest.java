/*
 * Opens MainActivity against a local CloudTest server with a signed-in account, Bluetooth ready
 * and the TransmissionServer service running. Each test then drives the dashboard and checks what
 * it shows or starts. A connected patch is simulated by EventBus posts, and the presenter's
 * dialogs are read back to see which prompt appeared. Tests idle the main looper after actions
 * that post work. tearDown closes the activity before the service and the server.
 */
package com.brirotro.cardiacscout.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.account.AccountManager;
import app.api.CloudTest;
import app.base.ui.BaseFragment;
import app.device.DeviceTestHost;
import app.device.connect.DeviceManager;
import app.device.manager.BaseDeviceManager;
import app.device.manager.ConnectionState;
import app.model.BlankMarker;
import app.model.CounterValue;
import app.model.MutableFlag;
import cloud.CloudServer;
import com.brirotro.cardiacscout.R;
import com.brirotro.cardiacscout.app.history.HistoryActivity;
import com.brirotro.cardiacscout.app.login.LoginNewActivity;
import com.brirotro.cardiacscout.app.pair.PairPrepareActivity;
import com.brirotro.cardiacscout.app.pair.PatchInfoActivity;
import com.brirotro.cardiacscout.app.settings.FirmwareActivity;
import com.brirotro.cardiacscout.app.settings.SettingsActivity;
import com.brirotro.cardiacscout.app.test.TestActivity;
import com.brirotro.cardiacscout.device.server.TransmissionServer;
import com.brirotro.cardiacscout.model.DeviceModel;
import com.brirotro.cardiacscout.presenter.MainPresenter;
import com.brirotro.cardiacscout.view.RTSEcgView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** The dashboard after login: both orientations, invert, the drawer, the prompts and sign-out. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private Application app;
    private CloudServer cloud;
    private ServiceController<TransmissionServer> service;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cloud = CloudTest.start();
        DeviceTestHost.reset();
        DeviceTestHost.signIn(app);
        DeviceTestHost.bluetoothReady(app, true);
        // Battery optimization starts out ignored so its prompt does not appear; the prompt test
        // switches this back.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        service = DeviceTestHost.startService(app);
    }

    @After
    public void tearDown() {
        // controller is only set once open has run; the activity goes down first, then the
        // service, then the server.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        service.destroy();
        cloud.stop();
    }

    private MainActivity open() {
        // setup runs the activity to resumed, and idling then runs what it posted along the way.
        controller = Robolectric.buildActivity(MainActivity.class, MainPresenter.Companion.newIntent(app)).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Gives the class name for an explicit intent, the action for an implicit one, and null
        // when nothing was started. Each call consumes one started intent.
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    private static void patch(String fw, String hw, String name) {
        DeviceModel device = new DeviceModel("AA:BB:CC:DD:EE:01");
        device.setFwVersion(fw);
        device.setHwVersion(hw);
        device.setName(name);
        // Marks the connection as Connected and posts MutableFlag(true). It then posts the
        // DeviceModel whose firmware, hardware and name decide the firmware and unsupported
        // prompts.
        BaseDeviceManager.Companion.setConnectState(ConnectionState.Connected);
        EventBus.getDefault().post(new MutableFlag(true));
        EventBus.getDefault().post(device);
    }

    private static boolean showing(AlertDialog dialog) {
        return dialog != null && dialog.isShowing();
    }

    @Test
    public void portraitThenLandscapeFullScreenOnRotation() {
        MainActivity activity = open();
        BaseFragment[] pages = activity.getMFragments();
        assertTrue(pages[0].isVisible());
        // In portrait only page 0 is added; page 1 is attached on the first switch to landscape.
        assertFalse(pages[1].isAdded());

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle();
        assertTrue(pages[1].isVisible());
        assertTrue(pages[0].isHidden());
        // Landscape hides page 0 and sets FLAG_FULLSCREEN; returning to portrait shows page 0
        // again and clears the flag.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        idle();
        assertTrue(pages[0].isVisible());
        assertTrue(pages[1].isHidden());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void invertFlipsTheTrace() {
        MainActivity activity = open();
        View page = activity.getMFragments()[0].getView();
        TextView invert = page.findViewById(R.id.tvInvert);
        // One click sets the view's inverted flag and rewrites the label with the invert_on text.
        invert.performClick();
        assertTrue(((RTSEcgView) page.findViewById(R.id.ecgView)).inverted);
        assertEquals(activity.getString(R.string.invert, activity.getString(R.string.invert_on)), invert.getText().toString());
    }

    @Test
    public void drawerOpensItsPages() {
        MainActivity activity = open();
        View page = activity.getMFragments()[0].getView();
        // rows and screens run in parallel, so each row click must start the class at the same
        // index. Privacy and terms both open AppWebSiteActivity.
        int[] rows = {R.id.llConnection, R.id.tvDevice, R.id.tvHistory, R.id.tvSetting, R.id.tvPrivacy, R.id.tvTerms};
        Class<?>[] screens = {PairPrepareActivity.class, PatchInfoActivity.class, HistoryActivity.class,
                SettingsActivity.class, AppWebSiteActivity.class, AppWebSiteActivity.class};
        for (int i = 0; i < rows.length; i++) {
            page.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), next(activity));
        }
        page.findViewById(R.id.tvSupport).performClick();
        // Support starts an intent with a mailto link rather than a screen, so only that intent's
        // data is checked.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto:support@company.example", mail.getDataString());

        // the test screen only once god mode is on
        assertEquals(View.GONE, page.findViewById(R.id.tvTest).getVisibility());
        // Posting BlankMarker is what makes tvTest visible.
        EventBus.getDefault().post(new BlankMarker());
        assertEquals(View.VISIBLE, page.findViewById(R.id.tvTest).getVisibility());
        page.findViewById(R.id.tvTest).performClick();
        assertEquals(TestActivity.class.getName(), next(activity));
    }

    @Test
    public void promptsAtStartAndForThePatch() {
        // With notifications off and battery optimization active, both start prompts appear. The
        // battery dialog's positive button opens the battery optimization settings.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        MainActivity activity = open();
        MainPresenter presenter = (MainPresenter) activity.getPresenter();
        assertTrue(showing(presenter.getNotifyDialog()));
        presenter.getBatteryDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, next(activity));

        // Firmware 1.4.0.0005 on hardware 3 offers the update, which leads to FirmwareActivity.
        // Firmware 1.4.0.0006 on hardware 4 marks the patch as unsupported.
        patch("1.4.0.0005", "3", "VV/B3C");
        presenter.getOtaDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(FirmwareActivity.class.getName(), next(activity));
        patch("1.4.0.0006", "4", "VV/B3C");
        assertTrue(showing(presenter.getUnsupportedDialog()));
        // A CounterValue carrying the unsupported-app code brings up the separate unsupported-app
        // dialog.
        EventBus.getDefault().post(new CounterValue(DeviceManager.Companion.getUnsupportedAppCode()));
        assertTrue(showing(presenter.getUnsupportedAppDialog()));
    }

    @Test
    public void firmwareAndHardwareRules() {
        MainPresenter presenter = (MainPresenter) open().getPresenter();
        // firmware, hardware, name, firmware screen offered, unsupported patch
        // firmware, hardware, name; then: firmware screen offered, unsupported patch
        String[][] cases = {{null, "3", "VV/B3C", "ff"}, {"", "3", "VV/B3C", "tf"}, {"1.4.0.0005", "3", "VV/B3C", "tf"},
                {"1.4.0.0006", "3", "VV/B3C", "ff"}, {"1.4.0.0007", "4", "VV/B3C", "ft"}, {"1", "5", "VV/B3C", "tt"},
                {"2", "6", "VV/B3C", "ff"}, {"2", "6", "VV/B5C", "ft"}, {"2", "x", "VV/B4C", "ft"},
                {"2", "x", "VV/B6C", "ff"}, {"2", "x", "VV5", "ff"}, {"2", "", "VV/B5C", "ff"}};
        // Each row posts a patch and reads both dialogs as a two-letter code. For example,
        // 1.4.0.0005 on hardware 3 as VV/B3C gives tf, the update offered only. A null firmware
        // gives ff while an empty one gives tf. Firmware 2 on hardware 6 gives ff as VV/B3C but ft
        // as VV/B5C.
        for (String[] c : cases) {
            patch(c[0], c[1], c[2]);
            String shown = (showing(presenter.getOtaDialog()) ? "t" : "f") + (showing(presenter.getUnsupportedDialog()) ? "t" : "f");
            // The joined row is the failure message, so a failing case names itself.
            assertEquals(String.join(" ", c), c[3], shown);
        }
    }

    @Test
    public void signOutReturnsToLogin() {
        MainActivity activity = open();
        activity.getMFragments()[0].getView().findViewById(R.id.tvSignOut).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the sign-out dialog is confirmed, the dashboard starts login with
        // FLAG_ACTIVITY_CLEAR_TASK and finishes itself, and the current account is cleared.
        idle();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginNewActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
        assertNull(AccountManager.Companion.getCurrentAccount(app));
    }
}
