// Stands in for the ECG patch (the BLE peripheral the app pairs with), on Robolectric's Bluetooth
// shadows: it advertises, accepts the GATT link, offers the patch's services (app.ble.BleUuids),
// asks for the PIN bond, takes the frames the app writes and notifies replies and stream frames.
package patch;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import app.ble.BleUuids;
import app.protocol.codec.ByteUtils;
import com.brirotro.sdk.base.RealCommand;
import ble.manager.DeviceKeyUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

public class PatchStandIn {
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Answers one frame the app wrote with the frames the patch sends back (may be none). */
    public interface Responder {
        List<byte[]> answer(byte[] frame);
    }

    public final Context context;
    public final String address;
    public final String name;
    public final BluetoothDevice device;
    public final Handler main = new Handler(Looper.getMainLooper());
    public final List<byte[]> written = new CopyOnWriteArrayList<>();
    public volatile BluetoothGatt gatt;
    public boolean connectable = true;
    public boolean bondRequired = false;
    public String deviceInfo = "Brirotro;VV330;250;0;1;1;25;12";
    public String versions = "1.2.1.0030;C4";
    public String serial = "SN0A1B2C";
    public int battery = 80;
    /** Records in the patch's flash not yet read by the app (answered to the 0x0D record info request). */
    public int records = 0;
    public Responder responder;
    public int connects;

    public PatchStandIn(Context context, String address, String name) {
        this.context = context;
        this.address = address;
        this.name = name;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setEnabled(true);
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::onNewGatt);
    }

    /** Puts the patch's advertisement where the next scan finds it. */
    public PatchStandIn advertise(int rssi) {
        ScanResult result = new ScanResult(device, null, rssi, System.nanoTime());
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        return this;
    }

    public PatchStandIn bonded(boolean bonded) {
        shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        bondRequired = !bonded;
        return this;
    }

    private void onNewGatt(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        BluetoothGattService service = new BluetoothGattService(BleUuids.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BleUuids.writeUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleUuids.characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        BluetoothGattService info = new BluetoothGattService(BleUuids.deviceInfoServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(readable(BleUuids.deviceInfoUuid, deviceInfo));
        info.addCharacteristic(readable(BleUuids.versionUuid, versions));
        shadowGatt.addDiscoverableService(service);
        shadowGatt.addDiscoverableService(info);
        shadowGatt.allowCharacteristicNotification(notify);
        final BluetoothGattCallback appCallback = shadowGatt.getGattCallback();
        // The patch side of a write: record it, answer it.
        shadowGatt.setGattCallback(new ForwardingCallback(appCallback) {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                super.onCharacteristicWrite(g, c, status);
                if (BleUuids.writeUuid.equals(c.getUuid())) {
                    onFrame(c.getValue());
                }
            }
        });
        if (!connectable) {
            return;
        }
        gatt = newGatt;
        connects++;
        main.post(() -> {
            if (gatt != newGatt) {
                return;
            }
            setLinkState(BluetoothProfile.STATE_CONNECTED);
            newGatt.connect();
            if (bondRequired) {
                requestPin();
            }
        });
    }

    private static BluetoothGattCharacteristic readable(UUID uuid, String value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value.getBytes());
        return c;
    }

    /** The patch wants a PIN bond: the app's pairing receiver must answer with the derived key. */
    public void requestPin() {
        Intent intent = new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN);
        context.sendOrderedBroadcast(intent, null);
        main.post(() -> {
            byte[] pin = shadowOf(device).getPin();
            boolean ok = pin != null && new String(pin).equals(DeviceKeyUtil.deriveDeviceKey(name));
            int state = ok ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE;
            shadowOf(device).setBondState(state);
            bondRequired = !ok;
            Intent bond = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            bond.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            bond.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
            context.sendBroadcast(bond);
        });
    }

    private void onFrame(byte[] frame) {
        written.add(frame.clone());
        List<byte[]> replies = responder == null ? answer(frame) : responder.answer(frame);
        if (replies != null) {
            for (byte[] reply : replies) {
                notifyFrame(reply);
            }
        }
    }

    /**
     * The patch's own answers to the frames it knows (type byte at 2), framed and checksummed with
     * the app's RealCommand.initCheckSum: 0x0B serial number request -> 0x0C with up to 14 serial
     * characters; 0x0E self test -> 0x09 passed with the battery; 0x0F status -> 0x0E lead on and
     * sampling with the battery; 0x34 sub-command -> the 0x0A 0x35 ack; 0x32 set time -> 0x32 with
     * the patch clock (the time just set); 0x0D record info -> 0x08 with the records as total and
     * number (4 bytes each, high byte first) and 0 seconds.
     */
    public List<byte[]> answer(byte[] frame) {
        List<byte[]> replies = new ArrayList<>();
        if (frame == null || frame.length < 3) {
            return replies;
        }
        switch (frame[2] & 0xFF) {
            case 0x0B: {
                int[] reply = new int[19];
                reply[0] = 0xFF;
                reply[1] = 0xFE;
                reply[2] = 0x0C;
                byte[] sn = serial.getBytes();
                for (int i = 0; i < sn.length && i < 14; i++) {
                    reply[3 + i] = sn[i] & 0xFF;
                }
                RealCommand.initCheckSum(reply);
                replies.add(ByteUtils.fromHexInts(reply));
                break;
            }
            case 0x0E:
                replies.add(frame(0x09, 0, 0, battery, 0, 0, 0));
                break;
            case 0x0F:
                replies.add(frame(0x0E, 0x03, battery, 0, 0, 0));
                break;
            case 0x34:
                replies.add(frame(0x0A, 0x35, frame[4] & 0xFF));
                break;
            case 0x0D:
                replies.add(frame(0x08, 0, 0, records >> 8 & 0xFF, records & 0xFF,
                        0, 0, records >> 8 & 0xFF, records & 0xFF, 0, 0, 0, 0));
                break;
            case 0x32:
                replies.add(frame(0x32, frame[3] & 0xFF, frame[4] & 0xFF, frame[5] & 0xFF, frame[6] & 0xFF, 0, 0));
                break;
            default:
                break;
        }
        return replies;
    }

    /** 0xFF 0xFE, the type and payload, then the two checksum bytes. */
    public static byte[] frame(int... body) {
        int[] reply = new int[body.length + 4];
        reply[0] = 0xFF;
        reply[1] = 0xFE;
        System.arraycopy(body, 0, reply, 2, body.length);
        RealCommand.initCheckSum(reply);
        return ByteUtils.fromHexInts(reply);
    }

    /** Sends one frame on the notify characteristic (a reply or a stream frame). */
    public void notifyFrame(final byte[] frame) {
        main.post(() -> {
            BluetoothGatt g = gatt;
            if (g == null) {
                return;
            }
            BluetoothGattService service = g.getService(BleUuids.serviceUuid);
            if (service == null) {
                return;
            }
            BluetoothGattCharacteristic c = service.getCharacteristic(BleUuids.characteristicUuid);
            c.setValue(frame);
            ShadowBluetoothGatt shadowGatt = Shadow.extract(g);
            shadowGatt.getGattCallback().onCharacteristicChanged(g, c);
        });
    }

    /** The link drops (the patch went out of range): GATT state change, then the ACL broadcast. */
    public void dropLink() {
        final BluetoothGatt g = gatt;
        gatt = null;
        if (g == null) {
            return;
        }
        main.post(() -> {
            setLinkState(BluetoothProfile.STATE_DISCONNECTED);
            ShadowBluetoothGatt shadowGatt = Shadow.extract(g);
            shadowGatt.getGattCallback().onConnectionStateChange(g, 0x08, BluetoothProfile.STATE_DISCONNECTED);
            Intent acl = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            acl.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            context.sendBroadcast(acl);
        });
    }

    public boolean isLinked() {
        BluetoothGatt g = gatt;
        return g != null && ((ShadowBluetoothGatt) Shadow.extract(g)).isConnected();
    }

    /** Whether the app turned on notifications (client configuration written with a non-zero value). */
    public boolean notificationsOn() {
        BluetoothGatt g = gatt;
        if (g == null || g.getService(BleUuids.serviceUuid) == null) {
            return false;
        }
        byte[] value = g.getService(BleUuids.serviceUuid).getCharacteristic(BleUuids.characteristicUuid)
                .getDescriptor(CLIENT_CONFIG).getValue();
        return value != null && value.length > 0 && value[0] != 0;
    }

    @SuppressWarnings("unchecked")
    private void setLinkState(int state) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        ShadowBluetoothManager shadowManager = shadowOf(manager);
        try {
            Field f = ShadowBluetoothManager.class.getDeclaredField("bleDevices");
            f.setAccessible(true);
            List<Object> devices = (List<Object>) f.get(null);
            for (Iterator<Object> it = devices.iterator(); it.hasNext(); ) {
                if (it.next().toString().contains(address)) {
                    it.remove();
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        shadowManager.addDevice(BluetoothProfile.GATT, state, device);
    }

    /** Passes every GATT event on to the app's callback. */
    static class ForwardingCallback extends BluetoothGattCallback {
        final BluetoothGattCallback target;

        ForwardingCallback(BluetoothGattCallback target) {
            this.target = target;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            target.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            target.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            target.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            target.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            target.onCharacteristicChanged(g, c);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            target.onDescriptorRead(g, d, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            target.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            target.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            target.onMtuChanged(g, mtu, status);
        }
    }
}
