package com.brirotro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.ble.BleManager;
import app.ble.DeviceMaster;

import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.model.BatteryInfo;
import com.brirotro.sdk.model.Device;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import patch.PatchStandIn;

/** VitalClient's connect over the patch stand-in: the set-up chain (info, versions, notify, serial, self test, status, baseline, time) to ready. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VitalClientTest {
    static final String MAC = "C4:7F:51:00:12:35";

    static void await(BooleanSupplier done) {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void connectRunsTheSetUpChainToReady() {
        Context context = RuntimeEnvironment.getApplication();
        PatchStandIn patch = new PatchStandIn(context, MAC, "ECGRec_0A1B2C/C41").bonded(true);
        patch.serial = "SN7Q42";
        VitalClient client = VitalClient.getInstance();
        client.init(context);
        Device device = new Device(MAC, "ECGRec_0A1B2C/C41", -50);
        final boolean[] connected = {false};
        final boolean[] ready = {false};
        client.connect(device, new BleConnectOptions.Builder().setAutoConnect(true).setConnectRetry(3).setConnectTimeout(5000).build(),
                new BluetoothConnectListener() {
                    @Override
                    public void onConnected(Device d) {
                        connected[0] = true;
                    }

                    @Override
                    public void onDeviceReady(Device d) {
                        ready[0] = true;
                    }
                });
        final DeviceMaster[] master = {null};
        await(() -> (master[0] = BleManager.getInstance().getConnection(device)) != null
                && "SN7Q42".equals(master[0].getDevice().getSn()));
        assertTrue(connected[0]);
        assertEquals("1.2.1.0030", master[0].getDevice().getFwVersion());
        assertEquals(0x0B, patch.written.get(0)[2] & 0xFF);
        await(() -> ready[0]);
        assertEquals(0x32, patch.written.get(patch.written.size() - 1)[2] & 0xFF);

        // a command and its reply: the self test, answered with the patch's battery
        patch.battery = 27;
        final Map<String, Object>[] reply = new Map[1];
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
        assertEquals(0x0E, patch.written.get(patch.written.size() - 1)[2] & 0xFF);
        assertEquals(27, ((BatteryInfo) reply[0].get("batteryInfo")).percent);

        // the link drops: the connection comes back and runs the set-up chain again
        ready[0] = false;
        patch.serial = "SN7Q43";
        patch.dropLink();
        await(() -> ready[0]);
        assertEquals(2, patch.connects);
        assertEquals("SN7Q43", BleManager.getInstance().getConnection(device).getDevice().getSn());
    }
}
