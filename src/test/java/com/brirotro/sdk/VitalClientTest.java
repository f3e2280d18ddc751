/*
 * Runs VitalClient's connect, command and disconnect against a PatchStandIn patch and checks what
 * the patch received and what the listener was told. connect() records each listener call as a
 * string in events. The tests advance the main looper with idle or await until a condition holds
 * and then assert on the patch's written commands, its bond state and PIN, and the stored device
 * rows. DeviceTestHost is reset before and after each test so no connection or patch carries over
 * between tests.
 */
package com.brirotro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import app.ble.BleManager;
import app.ble.DeviceMaster;
import app.device.DeviceTestHost;
import ble.manager.DeviceKeyUtil;

import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.model.BatteryInfo;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.repository.local.database.DatabaseManager;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import patch.PatchStandIn;

/**
 * VitalClient's connect over the patch stand-in: the set-up chain (info, versions, notify, serial, self test, status,
 * baseline, time) to ready, the PIN bond on the way, and the disconnect that forgets the patch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VitalClientTest {
    /**
     * The patch's address and advertised name. NAME is also the input of the PIN derivation
     * checked in the bond test.
     */
    static final String MAC = "C4:7F:51:00:12:35";
    static final String NAME = "ECGRec_0A1B2C/C41";
    final Device device = new Device(MAC, NAME, -50);
    /**
     * Listener callbacks append while the test's polling lambdas read. A copy-on-write list allows
     * iteration during appends without a ConcurrentModificationException.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    Context context;
    VitalClient client;

    @Before
    public void setUp() throws Exception {
        DeviceTestHost.reset();
        context = RuntimeEnvironment.getApplication();
        client = VitalClient.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        DeviceTestHost.reset();
    }

    /**
     * Each step advances the main looper by 100 ms of virtual time and sleeps 2 ms of real time to
     * let other threads progress. It stops early once done holds and returns whether done holds at
     * the end.
     */
    static boolean idle(int steps, BooleanSupplier done) {
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return done.getAsBoolean();
    }

    static void await(BooleanSupplier done) {
        // 600 steps allow up to 60 s of looper time before the test fails.
        assertTrue("timed out", idle(600, done));
    }

    /** Connects the patch with auto-connect, as the app does, recording the listener's calls. */
    void connect() {
        // init must come before connect so the client has a context.
        client.init(context);
        // Auto-connect is what lets the client reconnect by itself after the dropped link later in
        // the first test.
        client.connect(device, new BleConnectOptions.Builder().setAutoConnect(true).setConnectRetry(3).setConnectTimeout(5000).build(),
                new BluetoothConnectListener() {
                    @Override
                    public void onConnected(Device d) {
                        events.add("connected");
                    }

                    @Override
                    public void onDeviceReady(Device d) {
                        events.add("ready");
                    }

                    @Override
                    public void onDisconnected(Device d, boolean firm) {
                        events.add("disconnected:" + firm);
                    }
                });
    }

    @Test
    public void connectRunsTheSetUpChainToReady() {
        PatchStandIn patch = new PatchStandIn(context, MAC, NAME).bonded(true);
        patch.serial = "SN7Q42";
        connect();
        final DeviceMaster[] master = {null};
        // The serial is read during the set-up chain, so waiting until it matches proves the chain
        // got that far. master[0] keeps the found connection for the asserts below.
        await(() -> (master[0] = BleManager.getInstance().getConnection(device)) != null
                && "SN7Q42".equals(master[0].getDevice().getSn()));
        assertTrue(events.contains("connected"));
        assertEquals("1.2.1.0030", master[0].getDevice().getFwVersion());
        // Byte 2 of each written frame is taken as the command code. The first command sent must
        // be 0x0B and the last one before ready must be 0x32.
        assertEquals(0x0B, patch.written.get(0)[2] & 0xFF);
        await(() -> events.contains("ready"));
        assertEquals(0x32, patch.written.get(patch.written.size() - 1)[2] & 0xFF);

        // a command and its reply: the self test, answered with the patch's battery
        patch.battery = 27;
        final Map<String, Object>[] reply = new Map[1];
        // Command type 1005 is sent, and its reply arrives as a map through onComplete.
        client.execute(device, new CommandRequest.Builder().setType(1005).build(), new Callback() {
            @Override
            public void onComplete(Map<String, Object> result) {
                reply[0] = result;
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        await(() -> reply[0] != null);
        // The last frame written must be 0x0E, and the battery set on the patch comes back as
        // batteryInfo.percent.
        assertEquals(0x0E, patch.written.get(patch.written.size() - 1)[2] & 0xFF);
        assertEquals(27, ((BatteryInfo) reply[0].get("batteryInfo")).percent);

        // the link drops: the connection comes back and runs the set-up chain again
        events.clear();
        patch.serial = "SN7Q43";
        // After the drop the serial is changed first, so reading SN7Q43 afterwards shows the
        // set-up chain ran again. connects counting 2 shows a second link was made.
        patch.dropLink();
        await(() -> events.contains("ready"));
        assertEquals(2, patch.connects);
        assertEquals("SN7Q43", BleManager.getInstance().getConnection(device).getDevice().getSn());
    }

    @Test
    public void pinBondIsAnsweredWithTheDerivedKeyAndTheLinkGoesOnToReady() {
        // An unbonded patch makes the connect go through bonding before ready.
        PatchStandIn patch = new PatchStandIn(context, MAC, NAME).bonded(false);
        connect();
        await(() -> events.contains("ready"));
        assertEquals(BluetoothDevice.BOND_BONDED, patch.device.getBondState());
        // The PIN given to the patch must be the key derived from the advertised name.
        assertEquals(DeviceKeyUtil.deriveDeviceKey(NAME), new String(shadowOf(patch.device).getPin()));
    }

    @Test
    public void disconnectForgetsThePatchSoConnectLastDeviceLeavesItAlone() {
        PatchStandIn patch = new PatchStandIn(context, MAC, NAME).bonded(true);
        connect();
        await(() -> events.contains("ready"));
        client.disconnect(device);
        // firm is true for a disconnect the app asked for.
        await(() -> events.contains("disconnected:true"));
        assertFalse(patch.isLinked());
        // The disconnect removes the patch's stored row, so connectLastDevice has nothing to
        // connect to.
        assertTrue(DatabaseManager.getInstance().getDeviceDAO().queryAll().isEmpty());
        patch.advertise(-50);
        client.connectLastDevice();
        // Within 50 steps, 5 s of looper time, no second connect may happen, so idle must return
        // false.
        assertFalse(idle(50, () -> patch.connects > 1));
    }
}
