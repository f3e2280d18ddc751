/*
 * Robolectric tests run the main screen's first fragment against a transmission service started
 * through DeviceTestHost, a signed-in cloud server, and a simulated patch whose fields and calls
 * set what it streams. setUp runs in a fixed order: cloud, host reset, sign-in, Bluetooth ready,
 * battery-optimization exemption, service start, a snapshot of plotter threads, and then the
 * activity. Each test first calls connect, which links the patch through BluetoothDeviceManager.
 * The test then changes the patch and polls the views with await until the dashboard catches up.
 * tearDown checks that the plotter threads the dashboard started end with it.
 */
package com.brirotro.cardiacscout.app;

import static app.device.LiveStreamTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import app.api.CloudTest;
import app.device.DeviceTestHost;
import app.device.manager.BaseDeviceManager;
import app.device.manager.ConnectionState;
import app.device.service.BluetoothDeviceManager;
import app.device.service.DeviceServiceClient;
import app.ecg.live.EcgPlotter;
import cloud.CloudServer;
import com.brirotro.cardiacscout.R;
import com.brirotro.cardiacscout.app.history.HistoryActivity;
import com.brirotro.cardiacscout.app.topview.TopFatherView;
import com.brirotro.cardiacscout.device.server.TransmissionServer;
import com.brirotro.cardiacscout.model.DeviceModel;
import com.brirotro.cardiacscout.presenter.MainPresenter;
import com.brirotro.cardiacscout.view.HeartBeatView;
import com.brirotro.cardiacscout.view.RTSEcgView;
import com.brirotro.sdk.model.Device;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;

import patch.PatchStandIn;

/** The dashboard over the service and the streaming patch stand-in: live trace, heart rate, battery, state, banners. */
@RunWith(RobolectricTestRunner.class)
public class LiveDashboardTest {
    private Application app;
    private CloudServer cloud;
    private ServiceController<TransmissionServer> service;
    private ActivityController<MainActivity> controller;
    private PatchStandIn patch;
    private View page;
    private TopFatherView top;
    /**
     * Plotter-like threads that already exist before the activity is built, so tearDown can leave
     * them out and count only the dashboard's own.
     */
    private List<Thread> before;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cloud = CloudTest.start();
        DeviceTestHost.reset();
        // signed in on the cloud stand-in: an upload with a token it doesn't know ends the session (and the link)
        CloudTest.emailSignedIn(cloud, app, "ann@example.com", "abc123");
        DeviceTestHost.bluetoothReady(app, true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        service = DeviceTestHost.startService(app);
        // The snapshot comes after the service starts and before the activity exists, so service
        // threads that match the filter are excluded.
        before = plotterThreads();
        controller = Robolectric.buildActivity(MainActivity.class, MainPresenter.Companion.newIntent(app)).setup();
        // The first fragment's view holds every widget the tests read; text() and the banner
        // lookups all go through it.
        page = controller.get().getMFragments()[0].getView();
        top = page.findViewById(R.id.topView);
    }

    @After
    public void tearDown() throws InterruptedException {
        // The list is captured while the threads are still running; after destroy they may already
        // be gone and could not be told apart.
        List<Thread> plotter = plotterThreads();
        plotter.removeAll(before);
        controller.pause().stop().destroy();
        service.destroy();
        cloud.stop();
        // the plotter's drawing and handler threads end with the dashboard, even with its queue full
        assertEquals(2, plotter.size());
        for (Thread thread : plotter) {
            // Each thread gets at most 2 s to end; a thread still alive fails the test with its
            // own name as the message.
            thread.join(2000);
            assertFalse(thread.getName(), thread.isAlive());
        }
    }

    /** The threads of the dashboard's ECG plotter (its drawing thread and its handler thread). */
    private static List<Thread> plotterThreads() {
        // A thread counts if it is named LiveEcgScreen or if any frame of its current stack
        // belongs to a class whose name starts with EcgPlotter's, which also takes in its nested
        // and anonymous classes.
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> e.getKey().getName().equals("LiveEcgScreen") || Arrays.stream(e.getValue())
                        .anyMatch(f -> f.getClassName().startsWith(EcgPlotter.class.getName())))
                .map(e -> e.getKey()).collect(Collectors.toList());
    }

    private String text(int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static boolean shown(View banner) {
        // INVISIBLE and GONE both count as hidden.
        return banner.getVisibility() == View.VISIBLE;
    }

    /** The dashboard's connect: the client asks the service, the service links the patch. */
    private void connect(int battery) throws InterruptedException {
        patch = new PatchStandIn(app, "C4:7F:51:00:12:50", "ECGRec_0A1B2C/C41").bonded(true);
        // The level is set before the link, so the first report carries it; the first test expects
        // "64%" right after connecting.
        patch.battery = battery;
        BluetoothDeviceManager.InstanceProvider.getInstance(app).connectTo(new DeviceModel(new Device(patch.address, patch.name, -50)));
        // Connected here means the connection label shows the main_device_battery string; every
        // test relies on that state.
        await(() -> text(R.id.tvConnection).equals(app.getString(R.string.main_device_battery)));
    }

    @Test
    public void liveTraceHeartRateAndBatteryFromTheStreamingPatch() throws Exception {
        connect(64);
        assertEquals("64%", text(R.id.tvBattery));
        RTSEcgView ecg = page.findViewById(R.id.ecgView);
        HeartBeatView heart = page.findViewById(R.id.ivHeart);
        // frames on the looper clock, or Robolectric ends every animation at its first frame
        ShadowChoreographer.setPaused(true);
        patch.heartRate = 72;
        // Waits for both the rate text and at least one plotted point, so the trace is known to be
        // drawing too.
        await(() -> "72".equals(text(R.id.tvHeart)) && !ecg.points.isEmpty());
        await(heart::isBeating);
        assertEquals(72, heart.getFrequency());

        // the battery falls while it streams: the patch reports it, the dashboard warns
        assertFalse(shown(top.getBatteryView()));
        patch.setBattery(18);
        NotificationManager notes = app.getSystemService(NotificationManager.class);
        await(() -> "18%".equals(text(R.id.tvBattery)) && shown(top.getBatteryView()));
        assertTrue(shadowOf(notes).getNotification(1003) != null);
    }

    @Test
    public void lowBatteryThenDisconnectionBannerUntilThePatchIsBack() throws Exception {
        connect(25);
        // 25% already brings up the battery banner as soon as the patch connects.
        await(() -> shown(top.getBatteryView()));
        patch.dropLink();
        await(() -> shown(top.getDisconnectionView()));
        // The disconnection banner replaces the battery banner, and the battery text falls back to
        // "--".
        assertFalse(shown(top.getBatteryView()));
        assertEquals(app.getString(R.string.main_disconnected_device), text(R.id.tvConnection));
        assertEquals("--", text(R.id.tvBattery));
        // With auto-connect on, the patch relinks by itself and the banner hides again.
        await(() -> !shown(top.getDisconnectionView()));
        assertTrue(patch.isLinked());

        // with the disconnection switch off a lost link shows no banner
        DeviceServiceClient.FACTORY.obtain(app).setAutoConnect(false);
        patch.dropLink();
        // No banner will appear to wait for, so the wait is on the manager's state; idling the
        // main looper then runs any pending UI posts before the absence is checked.
        await(() -> BaseDeviceManager.Companion.getConnectState() == ConnectionState.UnConnect);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown(top.getDisconnectionView()));
    }

    @Test
    public void afibInTheStreamShowsTheEventBannerWhoseViewOpensHistory() throws Exception {
        connect(80);
        // Alternating 300 and 600 RR intervals form the irregular rhythm this test expects to be
        // flagged as an event.
        patch.rrPattern = new int[]{300, 600};
        await(() -> shown(top.getEventDetectionView()));
        // The button inside the event banner starts HistoryActivity and also hides the banner.
        top.getEventDetectionView().findViewById(R.id.btView).performClick();
        assertEquals(HistoryActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(shown(top.getEventDetectionView()));
    }
}
