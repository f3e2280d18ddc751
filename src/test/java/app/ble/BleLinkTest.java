/*
 * Drives BleDeviceManager against a PatchStandIn under Robolectric: scanning, connecting,
 * indications, writes, reconnecting after a dropped link, and the failure codes for timeouts,
 * failed writes, unknown addresses and a disabled adapter. Connection callbacks are recorded as
 * labels in events, and notifications arrive through the event bus into notified; both lists are
 * synchronized because they are filled off the test thread. Each test starts a fresh manager
 * against a bonded patch and waits by advancing the main looper until its condition holds.
 */
package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import app.ble.connect.BleConnectMaster.BleConnectCallback;
import app.ble.connect.event.CharacteristicChangedEvent;
import app.ble.connect.request.CharacteristicReadCallbacks;
import app.ble.connect.request.GattWriteOps;
import app.protocol.codec.EventBusUtils;
import app.sdk.common.ble.BleDeviceManager;

import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.common.ble.exception.BleCode;
import com.brirotro.sdk.common.ble.scan.BleScanListener;
import com.brirotro.sdk.common.ble.scan.ScanOptions;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import patch.PatchStandIn;

/** The GATT layer (BleDeviceManager and below) over the patch stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BleLinkTest {
    static final String MAC = "C4:7F:51:00:12:34";
    Context context;
    PatchStandIn patch;
    BleDeviceManager manager;
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    final List<byte[]> notified = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The name given here is what the scan test expects the advertisement to carry.
        patch = new PatchStandIn(context, MAC, "ECGRec_0A1B2C/C41").bonded(true);
        manager = new BleDeviceManager();
        manager.init(context);
        // Registers this object so onNotify receives CharacteristicChangedEvent posts; tearDown
        // unregisters it before destroying the manager so no event reaches a finished test.
        EventBusUtils.register2(this);
    }

    @After
    public void tearDown() {
        EventBusUtils.unregister2(this);
        manager.destroy();
        manager.unregisterReceivers();
    }

    @Subscribe
    public void onNotify(CharacteristicChangedEvent event) {
        notified.add(event.value);
    }

    BleConnectCallback recorder() {
        // Each callback appends a fixed label and onFailed appends its code, so a test checks the
        // order of calls by comparing the list's text.
        return new BleConnectCallback() {
            public void onStateChanged(String mac, boolean user) { events.add("disconnected:" + user); }
            public void onConnecting(String mac) { events.add("ready"); }
            public void onConnected(String mac) { events.add("start"); }
            public void onDisconnected(String mac) { events.add("connected"); }
            public void onRetryConnect(String mac, int total, int curr, long timeout) { events.add("retry"); }
            public void onFailed(String mac, int code, String msg) { events.add("failed:" + code); }
        };
    }

    static void await(BooleanSupplier done) {
        // At most 1200 rounds, each moving the main looper 100 ms of virtual time, about two
        // minutes in all; the short real sleep lets the manager's other threads post their work.
        // The final assert fails the test if the condition still does not hold.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    BleConnectOptions options(boolean auto, int retry, long timeout) {
        return new BleConnectOptions.Builder().setAutoConnect(auto).setConnectRetry(retry).setConnectTimeout(timeout).build();
    }

    void connect(BleConnectOptions options) {
        manager.connectWithOptions(MAC, options, recorder());
        // Returns only once the label that ends a successful connect sequence has been recorded.
        await(() -> events.contains("ready"));
    }

    @Test
    public void scanFindsThePatch() {
        patch.advertise(-50);
        final List<ScanResult> found = new ArrayList<>();
        final boolean[] stopped = {false};
        manager.startScan(new ScanOptions.Builder().setDuration(2000).build(), new BleScanListener() {
            public void onStart() { }
            public void onScanResult(ScanResult result) { found.add(result); }
            public void onStop() { stopped[0] = true; }
            public void onError(int code, String msg) { }
        });
        await(() -> stopped[0]);
        assertEquals("ECGRec_0A1B2C/C41", found.get(0).getDevice().getName());
        assertEquals(-50, found.get(0).getRssi());
    }

    @Test
    public void connectSetsUpAndNotifies() {
        connect(options(false, 1, 5000));
        assertEquals("[start, connected, ready]", events.toString());
        assertTrue(manager.isConnected(MAC));
        final boolean[] on = {false};
        manager.enableIndicate(MAC, BleUuids.serviceUuid, BleUuids.characteristicUuid, new CharacteristicReadCallbacks.IndicateCallback() {
            public void onStart() { }
            public void onError(int code, String msg) { }
            public void onComplete(boolean completed) { on[0] = completed; }
        }, true);
        await(() -> on[0]);
        assertTrue(patch.notificationsOn());
        // The responder answers each written frame with 0xFF 0xFE and the frame's third byte, so
        // writing FF FE 11 comes back as the notification FF FE 11.
        patch.responder = frame -> Collections.singletonList(new byte[]{(byte) 0xFF, (byte) 0xFE, frame[2]});
        final boolean[] written = {false};
        manager.writeCharacteristic(MAC, BleUuids.serviceUuid, BleUuids.writeUuid, new byte[]{(byte) 0xFF, (byte) 0xFE, 0x11}, writeCallback(written, null), true);
        await(() -> notified.size() == 1);
        assertTrue(written[0]);
        // patch.written holds the bytes the patch received, notified the bytes it sent back.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFE, 0x11}, patch.written.get(0));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFE, 0x11}, notified.get(0));
    }

    /**
     * Sets done[0] on completion and error[0] to the reported code; the arrays let the anonymous
     * class hand results back to the test.
     */
    GattWriteOps.CharacteristicWriteCallback writeCallback(final boolean[] done, final int[] error) {
        return new GattWriteOps.CharacteristicWriteCallback() {
            public void onStart() { }
            public void onError(int code, String msg) { error[0] = code; }
            public void onComplete() { done[0] = true; }
        };
    }

    @Test
    public void reconnectsAfterTheLinkDrops() {
        // Auto-connect with three retries, so the manager reconnects by itself after the drop.
        connect(options(true, 3, 5000));
        events.clear();
        patch.dropLink();
        await(() -> events.contains("ready"));
        // The first label reports a disconnect the user did not ask for, then the connect sequence
        // repeats.
        assertEquals("[disconnected:false, start, connected, ready]", events.toString());
        // Two connects on the patch: the first one and the automatic reconnect.
        assertEquals(2, patch.connects);
    }

    @Test
    public void connectTimesOutWhenThePatchDoesNotAnswer() {
        // The patch never accepts a connection, so each attempt runs into the 3000 ms timeout.
        patch.connectable = false;
        manager.connectWithOptions(MAC, options(false, 2, 3000), recorder());
        await(() -> events.contains("failed:3105"));
        // With a retry count of 2 the manager reports one retry before giving up with code 3105.
        assertEquals("[start, retry, failed:3105]", events.toString());
    }

    @Test
    public void failedWriteIsReported() {
        connect(options(false, 1, 5000));
        // The GATT write is made to return status 133, which the manager passes to the write
        // callback as code 3201.
        shadowOf(patch.gatt).setWriteCharacteristicResult(133);
        final int[] error = {0};
        manager.writeCharacteristic(MAC, BleUuids.serviceUuid, BleUuids.writeUuid, new byte[]{1}, writeCallback(new boolean[1], error), true);
        await(() -> error[0] != 0);
        assertEquals(3201, error[0]);
    }

    @Test
    public void unknownDeviceIsNotConnected() {
        final int[] error = {0};
        // An address that was never connected fails with 3206 without reaching the patch.
        manager.writeCharacteristic("C4:7F:51:00:99:99", BleUuids.serviceUuid, BleUuids.writeUuid, new byte[]{1}, writeCallback(new boolean[1], error), true);
        await(() -> error[0] != 0);
        assertEquals(3206, error[0]);
    }

    @Test
    public void bluetoothOffFailsTheConnect() {
        // With the adapter off, connect fails through onFailed with BleCode.BLUETOOTH_NOT_ENABLED,
        // and the test only waits for that label.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        manager.connectWithOptions(MAC, options(false, 1, 5000), recorder());
        await(() -> events.contains("failed:" + BleCode.BLUETOOTH_NOT_ENABLED));
    }
}
