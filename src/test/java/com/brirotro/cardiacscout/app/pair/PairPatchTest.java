/*
 * Runs the pairing flow across the app's screens and the TransmissionServer service, using a
 * PatchStandIn device and a CloudServer. Both are created fresh in setUp, after DeviceTestHost is
 * reset, signed in and given Bluetooth. Screens are built from the intents earlier screens started
 * and are kept in screens, so tearDown can destroy them before the service, the server and the
 * host are shut down. Waiting uses the class's own await, which advances the main looper's virtual
 * clock. The tests cover the binding on the server, battery-based routing, rescanning, the patch
 * info screen, scanning again after a timeout, reconnecting after a dropped link, and the
 * check-data alarm.
 */
package com.brirotro.cardiacscout.app.pair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.api.CloudTest;
import app.device.DeviceTestHost;
import app.device.connect.DeviceManager;
import app.device.manager.BaseDeviceManager;
import app.device.manager.ConnectionState;
import app.ui.util.Clock;
import cloud.CloudServer;
import com.brirotro.cardiacscout.R;
import com.brirotro.cardiacscout.app.MainActivity;
import com.brirotro.cardiacscout.broadcast.CheckDataReceiver;
import com.brirotro.cardiacscout.device.server.TransmissionServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import patch.PatchStandIn;

/** Pairing through the screens and the device service over the patch stand-in, bound on the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PairPatchTest {
    /**
     * The advertised name of the main patch; the server keeps its binding under this name, and the
     * paired and info screens must show it.
     */
    static final String NAME = "ECGRec_0A1B2C/C41";
    private Application app;
    private CloudServer cloud;
    private PatchStandIn patch;
    private ServiceController<TransmissionServer> service;
    /**
     * Controllers of every screen built by open, destroyed in tearDown; the not-found test also
     * searches this list for the scanning screen's controller.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DeviceTestHost.reset();
        cloud = CloudTest.start();
        cloud.addTenant("BriroTro");
        DeviceTestHost.signIn(app);
        DeviceTestHost.bluetoothReady(app, true);
        // The main patch, already bonded; tests change its battery, records and advertising before
        // pairing.
        patch = new PatchStandIn(app, "C4:7F:51:00:12:36", NAME).bonded(true);
        service = DeviceTestHost.startService(app);
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including those that never registered this object.
        EventBus.getDefault().unregister(this);
        for (ActivityController<?> screen : screens) {
            screen.destroy();
        }
        service.destroy();
        cloud.stop();
        DeviceTestHost.reset();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 600 rounds, each advancing the main looper by 100 ms of virtual time and sleeping
        // 5 ms of real time; a wait covers at most 600 × 100 ms = 60 simulated seconds.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        // The condition is checked once more after the loop, so a condition met in the last round
        // still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent) throws Exception {
        // The activity class comes from the intent's component name, so the same helper builds
        // whatever screen the previous one started.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private static Intent started(Activity activity) {
        // Consumes the started intent without waiting, for taps that start the next screen at
        // once; it is null if nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The next screen the activity starts, once it does. */
    private static Intent next(Activity activity) throws InterruptedException {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return started(activity);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** From the patch question to the paired screen: yes, start pairing, the patch found and tapped. */
    private PairedActivity pair() throws Exception {
        // The patch starts advertising before the scanning screen opens, so the scan can find it.
        patch.advertise(-50);
        return tapTheFound(scan());
    }

    /** The patch question, yes, start pairing: the scanning screen. */
    private ScanningActivity scan() throws Exception {
        PatchActivity question = open(PatchActivity.Launcher.newIntent(app, false));
        question.findViewById(R.id.btnYes).performClick();
        // Each tap here starts its next screen straight away, so started is read without waiting.
        PairPrepareActivity prepare = open(started(question));
        prepare.findViewById(R.id.btnStartPairing).performClick();
        return open(started(prepare));
    }

    private PairedActivity tapTheFound(ScanningActivity scanning) throws Exception {
        RecyclerView list = scanning.findViewById(R.id.rv);
        // The list fills once the scan reports a device; exactly one entry is expected, even in
        // the test where a second patch also advertises.
        await(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent paired = next(scanning);
        assertEquals(PairedActivity.class.getName(), paired.getComponent().getClassName());
        // By the time the paired screen has been started, the device manager must report
        // Connected.
        assertEquals(ConnectionState.Connected, BaseDeviceManager.Companion.connectState());
        return open(paired);
    }

    @Test
    public void scanTapConnectsAndBindsThePatchToTheOrganisation() throws Exception {
        // A second patch, with another address and name, also advertises before the scan.
        new PatchStandIn(app, "C4:7F:51:00:12:37", "ECGRec_0B1C2D/C31").advertise(-40);
        PairedActivity paired = pair();
        // The binding is awaited because it may reach the server after the paired screen opens; it
        // must record the tenant added in setUp and the signed-in user.
        await(() -> cloud.bindingOf(NAME) != null);
        assertEquals("BriroTro", cloud.bindingOf(NAME).get("tenantName").getAsString());
        assertEquals("ann@example.com", cloud.bindingOf(NAME).get("userId").getAsString());
        assertEquals(NAME, text(paired, R.id.tvDevice));
        // With the patch's battery left unchanged, the paired screen shows 80%.
        assertEquals(app.getString(R.string.battery, "80%"), text(paired, R.id.tvBattery));
        paired.findViewById(R.id.btnNext).performClick();
        assertEquals(MainActivity.class.getName(), started(paired).getComponent().getClassName());
    }

    @Test
    public void lowBatteryPatchGoesToChargingAfterPairing() throws Exception {
        // With battery set to 30, Next leads to the charging screen instead of the main screen.
        patch.battery = 30;
        PairedActivity paired = pair();
        paired.findViewById(R.id.btnNext).performClick();
        assertEquals(ChargingPatchActivity.class.getName(), started(paired).getComponent().getClassName());
    }

    @Test
    public void rescanFromThePairedScreenDropsThePatchAndScansAgain() throws Exception {
        PairedActivity paired = pair();
        paired.findViewById(R.id.btnRescan).performClick();
        // Rescan's next screen is awaited rather than read at once; after it, the patch is
        // unlinked, the manager reports UnConnect and the paired screen is finishing.
        assertEquals(ScanningActivity.class.getName(), next(paired).getComponent().getClassName());
        assertFalse(patch.isLinked());
        assertEquals(ConnectionState.UnConnect, BaseDeviceManager.Companion.connectState());
        assertTrue(paired.isFinishing());
    }

    @Test
    public void patchInfoShowsThePatchAndDisconnectsForPairingAgain() throws Exception {
        // With 32 records, the flash bar's maximum below is 32 * 7 / 16 = 224 / 16 = 14.
        patch.records = 32;
        pair();
        PatchInfoActivity info = open(new Intent(app, PatchInfoActivity.class));
        assertEquals(app.getString(R.string.version, "1.2.1.0030"), text(info, R.id.tvVersion));
        assertEquals(app.getString(R.string.battery, "80%"), text(info, R.id.tvBattery));
        assertEquals(app.getString(R.string.serial, NAME), text(info, R.id.tvSerial));
        ProgressBar flash = info.findViewById(R.id.pbFlash);
        assertEquals(View.VISIBLE, flash.getVisibility());
        assertEquals(32 * 7 / 16, flash.getMax());

        // The first Delete tap disconnects and relabels the button Pair device; a second tap on
        // the same button opens the pairing preparation screen.
        info.findViewById(R.id.btnDelete).performClick();
        await(() -> BaseDeviceManager.Companion.connectState() == ConnectionState.UnConnect);
        assertFalse(patch.isLinked());
        assertEquals(app.getString(R.string.pair_device), text(info, R.id.btnDelete));
        info.findViewById(R.id.btnDelete).performClick();
        assertEquals(PairPrepareActivity.class.getName(), started(info).getComponent().getClassName());
    }

    @Test
    public void patchSwitchedOnAfterNotFoundIsFoundByScanningAgain() throws Exception {
        ScanningActivity scanning = scan();
        // no patch in range: the scan times out, not found, troubleshooting
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        DeviceNotFoundActivity notFound = open(started(scanning));
        notFound.findViewById(R.id.btnTroubleshoot).performClick();
        TroubleshootingActivity troubleshooting = open(started(notFound));
        // the patch is switched on, then Scan again: the scanning screen is single-task, so Android
        // hands the intent to the one below, whose scan still runs
        patch.advertise(-50);
        troubleshooting.findViewById(R.id.btnRescan).performClick();
        Intent again = started(troubleshooting);
        // The test mimics single-task delivery by hand, so this assert pins that the manifest
        // really declares that launch mode.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().getActivityInfo(again.getComponent(), 0).launchMode);
        // The scanning screen's controller is found by identity among the opened ones, and
        // newIntent delivers the rescan intent to the running screen.
        screens.stream().filter(c -> c.get() == scanning).findFirst().get().newIntent(again);
        PairedActivity paired = tapTheFound(scanning);
        assertEquals(NAME, text(paired, R.id.tvDevice));
    }

    /**
     * ConnectionState events posted on the default EventBus while this object is registered, in
     * order of arrival.
     */
    private final List<ConnectionState> states = new ArrayList<>();

    @Subscribe
    public void onState(ConnectionState state) {
        states.add(state);
    }

    @Test
    public void serviceReconnectsAfterTheLinkDrops() throws Exception {
        pair();
        // Registering after pairing means the list holds only the states that follow the dropped
        // link.
        EventBus.getDefault().register(this);
        patch.dropLink();
        await(() -> states.contains(ConnectionState.Connected));
        // The first state after the drop must be UnConnect, and the patch must have been connected
        // twice: once by pairing and once by the reconnect.
        assertEquals(ConnectionState.UnConnect, states.get(0));
        assertEquals(2, patch.connects);
        assertTrue(patch.isLinked());
    }

    @Test
    public void checkDataAlarmWarnsOnlyWhenNoRecordCameIn() throws Exception {
        pair();
        // Pairing has scheduled an alarm; its PendingIntent is taken from the shadow AlarmManager
        // and must target CheckDataReceiver.
        PendingIntent alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
        assertEquals(CheckDataReceiver.class.getName(), shadowOf(alarm).getSavedIntent().getComponent().getClassName());
        NotificationManager notes = app.getSystemService(NotificationManager.class);
        String warning = app.getString(R.string.notification_text_check_data);
        // Matches any posted notification whose text extra, under the android.text key, equals the
        // check-data warning.
        BooleanSupplier warned = () -> shadowOf(notes).getAllNotifications().stream()
                .anyMatch(n -> warning.equals(n.extras.getString("android.text")));
        // With a record received just now, firing the alarm must post no warning.
        DeviceManager.Companion.getInstance(app).setLastRecordTime(Clock.now());
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(warned.getAsBoolean());

        // A last record six minutes back (6 * 60 * 1000 = 360,000 ms before Clock.now) must make
        // the same alarm post the warning.
        DeviceManager.Companion.getInstance(app).setLastRecordTime(Clock.now() - 6 * 60 * 1000);
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(warned.getAsBoolean());
    }
}
