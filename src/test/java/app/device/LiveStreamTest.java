/*
 * Connects a PatchStandIn to the app through the real service start and client binding, then
 * checks what reaches the app side: live health samples, stored and uploaded events,
 * notifications, flash replay progress and the erase result. Each test begins with
 * DeviceTestHost.reset, a signed-in account, Bluetooth ready and TransmissionServer bound. The
 * test object subscribes to EventBus to collect HealthData and FlashState posts. Because the app
 * decodes and stores data on its own threads, checks go through await, which advances the main
 * looper in steps until a condition holds or 30 s of wall time have passed.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.os.Looper;

import app.account.AccountManager;
import app.api.CloudTest;
import app.base.error.ApiError;
import app.database.AppDatabase;
import app.database.SyncDataSource;
import app.device.manager.ApiResult;
import app.device.manager.BaseDeviceManager;
import app.device.manager.ConnectionState;
import app.device.manager.DeviceCommander;
import app.device.service.BluetoothDeviceManager;
import app.device.service.DeviceServiceClient;
import app.pager.ValueListener;

import cloud.CloudServer;

import com.brirotro.cardiacscout.device.FlashState;
import com.brirotro.cardiacscout.device.server.TransmissionServer;
import com.brirotro.cardiacscout.model.Account;
import com.brirotro.cardiacscout.model.DeviceModel;
import com.brirotro.cardiacscout.model.EventModel;
import com.brirotro.cardiacscout.model.HealthData;
import com.brirotro.sdk.model.Device;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import patch.PatchStandIn;

/** The patch's live stream and flash replay through the service (TransmissionServer, DeviceManager, VitalClient) to the app's UI side. */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest {
    /**
     * The advertised name given to every PatchStandIn and to the DeviceModel the client connects
     * to.
     */
    static final String NAME = "ECGRec_0A1B2C/C41";
    Application app;
    PatchStandIn patch;
    ServiceController<TransmissionServer> service;
    /**
     * These are copy-on-write lists because EventBus may deliver posts from other threads while
     * await reads the lists.
     */
    final List<HealthData> health = new CopyOnWriteArrayList<>();
    final List<String> flash = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // reset runs first, so the singletons and looper work left by an earlier test are gone
        // before this test signs in and binds the service.
        DeviceTestHost.reset();
        DeviceTestHost.signIn(app);
        DeviceTestHost.bluetoothReady(app, true);
        service = DeviceTestHost.startService(app);
        // The test subscribes after the service is bound; tearDown unregisters before it destroys
        // the service, so later tests send no posts into this instance.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        service.destroy();
    }

    @Subscribe
    public void onHealthData(HealthData data) {
        health.add(data);
    }

    @Subscribe
    public void onFlashState(FlashState state) {
        // Flattened to "state total/uploaded" so that a test can wait for an exact end string.
        flash.add(state.getUploadState() + " " + state.getTotalCount() + "/" + state.getUploadedCount());
    }

    public static void await(BooleanSupplier done) {
        // bounded by the wall clock: the app decodes and stores the stream on its own threads, which lag under load
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            // Each pass moves the main looper's clock on by 100 ms, and the 2 ms sleep gives the
            // app's background threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // After a timeout the condition is checked once more, so a success that arrives late still
        // passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The dashboard's connect: the client asks the service, the service connects the patch. */
    void connect(String mac, int battery, int records) {
        patch = new PatchStandIn(app, mac, NAME).bonded(true);
        patch.battery = battery;
        patch.records = records;
        // The connect goes through the client side, which asks the service; await then waits until
        // the shared connection state becomes Connected.
        BluetoothDeviceManager.InstanceProvider.getInstance(app).connectTo(new DeviceModel(new Device(mac, NAME, -50)));
        await(() -> BaseDeviceManager.Companion.getConnectState() == ConnectionState.Connected);
    }

    @Test
    public void liveEcgHeartRateAndBatteryReachTheClient() {
        connect("C4:7F:51:00:12:40", 80, 0);
        assertEquals(80, BaseDeviceManager.Companion.getConnectedDevice().getBatteryInfo().percent);
        patch.heartRate = 72;
        // Three samples are awaited before the last one is checked for the heart rate that was
        // just set.
        await(() -> health.size() >= 3);
        HealthData last = health.get(health.size() - 1);
        assertEquals(Integer.valueOf(72), last.getHr());
        assertEquals(246, last.getEcg().length);
        float peak = 0;
        for (float mv : last.getEcg()) {
            peak = Math.max(peak, mv);
        }
        assertEquals(1.0, peak, 0.1);
        assertTrue(last.getLeadOn());
    }

    List<EventModel> stored() {
        try {
            // Exceptions are rethrown unchecked so that the query can run inside an await lambda.
            return AppDatabase.Companion.getInstance(app).getDao(EventModel.class).queryForAll();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void afibInTheStreamIsStoredAndUploaded() throws Exception {
        CloudServer cloud = CloudTest.start();
        try {
            CloudTest.emailUser(cloud, "ann@example.com", "abc123");
            Account[] in = {null};
            // The account returned by the login is saved through AccountManager and kept in in[0],
            // whose id is then used to look up the server's events.
            SyncDataSource.Factory.getInstance(app).login(null, new Account("ann@example.com", "abc123"),
                    Account.LoginType.Email, new ValueListener<Account>() {
                        public void onValue(Account account) {
                            AccountManager.Companion.getInstance(app).saveAccount(account);
                            in[0] = account;
                        }

                        public void onError(ApiError error) {
                            throw new AssertionError(error.getErrorMessage());
                        }
                    });
            CloudTest.await(() -> in[0] != null);
            connect("C4:7F:51:00:12:41", 80, 0);
            // Alternating 300 and 600 intervals make the RR sequence irregular; the server is
            // expected to receive an AF event, while the local row reads AFib and is flagged as
            // synced.
            patch.rrPattern = new int[]{300, 600};
            await(() -> !cloud.eventsOf(in[0].getAccountId()).isEmpty());
            assertEquals("AF", cloud.eventsOf(in[0].getAccountId()).get(0).get("eventType").getAsString());
            await(() -> !stored().isEmpty());
            assertEquals("AFib", stored().get(0).getEventTypeString());
            assertTrue(stored().get(0).getSync());
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void lowBatteryAndLeadOffNotifyQuietlyWhenMuted() {
        // setScanning(true) is called before connecting; the expected notifications then come on
        // the SilentID channel.
        DeviceServiceClient.FACTORY.obtain(app).setScanning(true);
        connect("C4:7F:51:00:12:42", 25, 0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(nm).getNotification(1003) != null);
        assertEquals("SilentID", shadowOf(nm).getNotification(1003).getChannelId());
        // One health sample confirms that the stream is running before the lead-off is triggered.
        await(() -> health.size() >= 1);
        patch.leadOff = true;
        await(() -> shadowOf(nm).getNotification(1002) != null);
        assertEquals("SilentID", shadowOf(nm).getNotification(1002).getChannelId());
    }

    @Test
    public void flashRecordsReplayToTheEndAndTheEraseClearsThePatch() {
        connect("C4:7F:51:00:12:43", 80, 32);
        // the patch replays its records once the app has switched the stream on and acked
        await(() -> flash.contains("Compledted 14/14"));
        assertTrue(flash.stream().anyMatch(s -> s.startsWith("Uploading")));
        // the erase before a firmware update (FirmwarePresenter): the client asks the service
        List<ApiResult> erased = new CopyOnWriteArrayList<>();
        // Only results with code 1004 are kept; the observer is registered on the static event
        // source and removed afterwards, so it does not outlive the test.
        Observer<ApiResult> observer = result -> {
            if (result.getCode() == 1004) {
                erased.add(result);
            }
        };
        DeviceCommander.Companion.getEvents().registerObserver(observer);
        DeviceServiceClient.FACTORY.obtain(app).onFlashReady();
        await(() -> !erased.isEmpty());
        DeviceCommander.Companion.getEvents().unregisterObserver(observer);
        assertFalse(erased.get(0).hasError());
        assertEquals(0, patch.records);
    }
}
