/*
 * Drives the pairing flow's screens one at a time and checks where each one leads. Each test
 * builds an activity from the intent its own launcher creates, clicks a button, and reads the next
 * queued intent from the activity's shadow to find which screen was started. setUp resets the
 * shared DeviceTestHost and signs in before every test. Tests that need it then set whether
 * Bluetooth is ready, and that setting decides whether pairing can go ahead.
 */
package com.brirotro.cardiacscout.app.pair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import app.device.DeviceTestHost;
import com.brirotro.cardiacscout.R;
import com.brirotro.cardiacscout.app.MainActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PairingScreensTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The host is reset and then signed in on each run, so every test starts from the same
        // sequence of setup calls.
        app = RuntimeEnvironment.getApplication();
        DeviceTestHost.reset();
        DeviceTestHost.signIn(app);
    }

    /**
     * getNextStartedActivity takes the oldest queued intent off the shadow's queue and returns
     * null when the queue is empty. Each call uses up one intent, so calling it twice on the same
     * activity looks at different starts.
     */
    private static Intent started(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void troubleshootingListsTipsAndRescans() {
        TroubleshootingActivity activity = Robolectric.buildActivity(TroubleshootingActivity.class,
                TroubleshootingActivity.Companion.createIntent(app, false)).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rv);
        // The adapter should show one row per entry of the tips string array.
        assertEquals(app.getResources().getStringArray(R.array.array_troubleshooting).length,
                rv.getAdapter().getItemCount());
        // Rescan should start the scanning screen and also finish the troubleshooting screen, so
        // it does not stay on the back stack.
        activity.findViewById(R.id.btnRescan).performClick();
        assertEquals(ScanningActivity.class.getName(), started(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chargingContinueOpensMainOnlyForReturningUser() {
        // The launch flag alone decides what Continue does: false opens the main screen, while
        // true starts nothing but still finishes the screen.
        ChargingPatchActivity returning = Robolectric.buildActivity(ChargingPatchActivity.class,
                ChargingPatchActivity.Launcher.newIntent(app, false)).setup().get();
        returning.findViewById(R.id.btnContinue).performClick();
        assertEquals(MainActivity.class.getName(), started(returning).getComponent().getClassName());
        assertTrue(returning.isFinishing());

        ChargingPatchActivity registering = Robolectric.buildActivity(ChargingPatchActivity.class,
                ChargingPatchActivity.Launcher.newIntent(app, true)).setup().get();
        registering.findViewById(R.id.btnContinue).performClick();
        assertNull(started(registering));
        assertTrue(registering.isFinishing());
    }

    @Test
    public void scanTimeoutOpensNotFoundWithTips() {
        DeviceTestHost.bluetoothReady(app, true);
        ScanningActivity scanning = Robolectric.buildActivity(ScanningActivity.class,
                com.brirotro.cardiacscout.presenter.ScanningPresenter.Companion.createIntent(app, false))
                .setup().get();
        // The main looper is paused, so time is moved forward two minutes; any timeout posted
        // within that window then runs, and that timeout is what should start the not-found
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Intent notFound = started(scanning);
        assertEquals(DeviceNotFoundActivity.class.getName(), notFound.getComponent().getClassName());

        // The intent the scanner queued is reused here, so the not-found screen receives whatever
        // extras the scanner put on it.
        DeviceNotFoundActivity activity = Robolectric.buildActivity(DeviceNotFoundActivity.class, notFound)
                .setup().get();
        RecyclerView rv = activity.findViewById(R.id.rv);
        assertEquals(app.getResources().getStringArray(R.array.array_device_not_found).length,
                rv.getAdapter().getItemCount());
        activity.findViewById(R.id.btnTroubleshoot).performClick();
        assertEquals(TroubleshootingActivity.class.getName(), started(activity).getComponent().getClassName());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnInsteadOfScanning() {
        DeviceTestHost.bluetoothReady(app, false);
        PairPrepareActivity activity = Robolectric.buildActivity(PairPrepareActivity.class,
                com.brirotro.cardiacscout.presenter.PairPreparePresenter.PairPrepareIntents.createIntent(app, false))
                .setup().get();
        // With Bluetooth off, the click must start nothing and must show an alert dialog instead.
        activity.findViewById(R.id.btnStartPairing).performClick();
        assertNull(started(activity));
        assertNotNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void refusedPermissionsAreAskedAgainInsteadOfScanning() {
        DeviceTestHost.bluetoothReady(app, true);
        shadowOf(app).denyPermissions("android.permission.ACCESS_COARSE_LOCATION");
        PairPrepareActivity activity = Robolectric.buildActivity(PairPrepareActivity.class,
                com.brirotro.cardiacscout.presenter.PairPreparePresenter.PairPrepareIntents.createIntent(app, false))
                .setup().get();
        // Clears any intent queued during setup, so the null check below is only about what the
        // click does.
        started(activity);
        activity.findViewById(R.id.btnStartPairing).performClick();
        assertNull(started(activity));
        // A recorded permission request shows that the screen asked for the denied permission
        // again.
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void skipOpensMainFromThePairingScreens() {
        DeviceTestHost.bluetoothReady(app, true);
        android.app.Activity[] screens = {
                Robolectric.buildActivity(PatchActivity.class, PatchActivity.Launcher.newIntent(app, false)).setup().get(),
                Robolectric.buildActivity(PairPrepareActivity.class,
                        com.brirotro.cardiacscout.presenter.PairPreparePresenter.PairPrepareIntents.createIntent(app, false))
                        .setup().get(),
                Robolectric.buildActivity(DeviceNotFoundActivity.class, DeviceNotFoundActivity.Launcher.newIntent(app, false))
                        .setup().get()};
        // Ids are matched to screens by index; the not-found screen's skip button has the id
        // btSkip.
        int[] skips = {R.id.btnSkip, R.id.btnSkip, R.id.btSkip};
        for (int i = 0; i < screens.length; i++) {
            screens[i].findViewById(skips[i]).performClick();
            assertEquals(MainActivity.class.getName(), started(screens[i]).getComponent().getClassName());
        }
    }
}
