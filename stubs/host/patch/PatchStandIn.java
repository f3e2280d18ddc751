// Stands in for the ECG patch (the BLE peripheral the app pairs with), on Robolectric's Bluetooth
// shadows: it advertises, accepts the GATT link, offers the patch's services (app.ble.BleUuids),
// asks for the PIN bond (bonded half a second later if the app answered with the key derived from
// the name), takes the frames the app writes and notifies replies and stream frames.
// It streams on the app's own commands: the 0x34 0x01 and 0x34 0x02 switches (StartDataCommand /
// StopStreamCommand, StartStreamCommand / StopCommand; value 1 on, 0 off, both on at the link)
// and then the app's 0x30 ack, which starts the stream; either switch going off stops it. Live
// ECG comes on a main-looper Handler timer: a synthetic
// PQRST beat train at heartRate (or cycling rrPattern) sampled at the ECG rate of deviceInfo, cut
// into 0x30 packets of 30 frames (patch-clock time, lead flag, RR intervals, 3-byte motion, ECG,
// millis, HR, CRC-16 as the app's Protocol0x30 reads them), AES-encrypted (bytes 2-17, key from
// serial and hardware version) when deviceInfo says so. leadOff flattens the ECG and clears the
// lead flag. The timer stops on the app's stop, with dropLink, or when the link is gone. The stream
// begins with what the patch recorded into its flash before the link: records * 7 / 16 packets
// (as the app counts them), stamped up to the link and so older than the clock the app set, which
// is how the app tells flash replay from live; each goes on the app's 0x30 ack of the one before
// (operate 1: the same again). The erase command clears the records. A battery set while it
// streams is reported with the next live packet, in the status frame (0x0E) the app reads it
// from. When the app lets go of the link, the patch drops it too (ACL broadcast).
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
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.ble.BleUuids;
import app.protocol.codec.ByteCrcUtils;
import app.protocol.codec.ByteUtils;
import app.protocol.codec.VersionComparator;
import com.brirotro.sdk.base.RealCommand;
import ble.manager.DeviceKeyUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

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
    /** manufacturer;model;ecgSamplingFrequency;encryption;magnification;hasHR;accSamplingFrequency;accSamplingAccuracy */
    public String deviceInfo = "Brirotro;VV330;250;1;1000;1;25;12";
    public String versions = "1.2.1.0030;C4";
    public String serial = "SN0A1B2C";
    /** Percent, in the self-test and status replies; set it with setBattery while linked. */
    public int battery = 80;
    /**
     * Records in the patch's flash (answered to the 0x0D record info request, replayed at the start
     * of the stream, cleared by the erase); 16 records hold 7 stream packets, as the app counts them.
     */
    public int records = 0;
    public Responder responder;
    public int connects;
    /** The stream: beats a minute, or the RR intervals (ms) cycled in its place when set. */
    public int heartRate = 60;
    public int[] rrPattern;
    /** Electrodes off the skin: flat ECG, no RR intervals, lead flag clear (and lead off in the status reply). */
    public boolean leadOff;
    /** Stream packets sent since the stream started. */
    public int packets;
    /** The patch clock: seconds set by the app's 0x32 frame, at uptime clockSetAt. */
    private long clockSeconds = System.currentTimeMillis() / 1000;
    private long clockSetAt = SystemClock.uptimeMillis();
    private final Runnable streamTick = this::sendPacket;
    private boolean streaming;
    /** The app's 0x34 0x01 and 0x34 0x02 switches; the stream starts on the app's 0x30 ack while both are on. */
    private boolean dataOn;
    private boolean streamOn;
    private boolean batteryChanged;
    private long streamStart;
    private long samplesSent;
    private long lastBeat;
    private long nextBeat;
    private int beats;
    private int hr;
    /** Uptime when the app took the link; flash packets not yet acked by the app; the last packet's frames. */
    private long linkAt;
    private int flashLeft;
    private final List<byte[]> lastPacket = new ArrayList<>();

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

    /** Puts the patch's advertisement where the next scan finds it, and reports it to the scans already running. */
    public PatchStandIn advertise(int rssi) {
        ScanResult result = new ScanResult(device, null, rssi, System.nanoTime());
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        // as the scanner does for a scan that starts: no filters, or one of them matching
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            ScanCallback callback = scan.scanCallback();
            if (callback != null && (scan.scanFilters() == null || scan.scanFilters().stream().anyMatch(f -> f.matches(result)))) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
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

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                super.onConnectionStateChange(g, status, newState);
                // The app let go of the link: the patch drops it as well.
                if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == g) {
                    stopStream();
                    gatt = null;
                    main.post(() -> linkDown(g, false));
                }
            }
        });
        if (!connectable) {
            return;
        }
        gatt = newGatt;
        connects++;
        linkAt = SystemClock.uptimeMillis();
        dataOn = true;
        streamOn = true;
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
        // The pairing ends half a second later, after the receivers of the request have run (a
        // receiver that answers it aborts the ordered broadcast, so no final receiver would run).
        main.postDelayed(() -> {
            byte[] pin = shadowOf(device).getPin();
            boolean ok = pin != null && new String(pin).equals(DeviceKeyUtil.deriveDeviceKey(name));
            int state = ok ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE;
            shadowOf(device).setBondState(state);
            bondRequired = !ok;
            Intent bond = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            bond.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            bond.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
            context.sendBroadcast(bond);
        }, 500);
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
     * characters; 0x0E self test -> 0x09 passed with the battery; 0x0F status -> 0x0E lead on (off
     * with leadOff) and sampling with the battery; 0x34 sub-command -> the 0x0A 0x35 ack, and 0x01
     * or 0x02 switches its part of the stream on (1) or off (0, which stops it); 0x32 set
     * time -> sets the patch clock the stream is stamped with, 0x32 with that clock; 0x0D record info
     * -> 0x08 with the records as total and number (4 bytes each, high byte first) and 0 seconds,
     * or below firmware 1.2.1.0027 the records alone (2 bytes); 0x03 0x03 erase -> clears the
     * records, 0x0A 0x01; 0x30 the app's ack (operate 0 next, 1 again) -> with both switches on
     * it starts the stream, during the flash replay the next packet or the same again, no reply;
     * 0x06 the OTA ack -> 0x0A 0x15, and a second later the patch reboots into its DFU bootloader
     * (rebootToDfu).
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
                replies.add(status());
                break;
            case 0x34:
                replies.add(frame(0x0A, 0x35, frame[4] & 0xFF));
                if (frame[3] == 0x01) {
                    dataOn = frame[4] == 1;
                } else if (frame[3] == 0x02) {
                    streamOn = frame[4] == 1;
                }
                if (!dataOn || !streamOn) {
                    stopStream();
                }
                break;
            case 0x0D:
                if (VersionComparator.compare(versions.split(";")[0], "1.2.1.0027") < 0) {
                    replies.add(frame(0x08, records >> 8 & 0xFF, records & 0xFF));
                } else {
                    replies.add(frame(0x08, 0, 0, records >> 8 & 0xFF, records & 0xFF,
                            0, 0, records >> 8 & 0xFF, records & 0xFF, 0, 0, 0, 0));
                }
                break;
            case 0x32:
                clockSeconds = ((frame[3] & 0xFFL) << 24) | ((frame[4] & 0xFF) << 16) | ((frame[5] & 0xFF) << 8) | (frame[6] & 0xFF);
                clockSetAt = SystemClock.uptimeMillis();
                replies.add(frame(0x32, frame[3] & 0xFF, frame[4] & 0xFF, frame[5] & 0xFF, frame[6] & 0xFF, 0, 0));
                break;
            case 0x03:
                if ((frame[3] & 0xFF) == 0x03) {
                    records = 0;
                    replies.add(frame(0x0A, 0x01, 0));
                }
                break;
            case 0x30:
                if (!streaming && dataOn && streamOn) {
                    startStream();
                } else if (flashLeft > 0 && frame[3] == 1) {
                    for (byte[] f : lastPacket) {
                        notifyFrame(f);
                    }
                } else if (flashLeft > 0) {
                    flashLeft--;
                    if (flashLeft > 0) {
                        emitPacket();
                    } else {
                        startLive();
                    }
                }
                break;
            case 0x06:
                replies.add(frame(0x0A, 0x15, 0));
                main.postDelayed(this::rebootToDfu, 1000);
                break;
            default:
                break;
        }
        return replies;
    }

    /** The status frame: lead on (off with leadOff) and sampling, then the battery. */
    private byte[] status() {
        return frame(0x0E, leadOff ? 0x01 : 0x03, battery, 0, 0, 0);
    }

    /** The battery falls or rises: reported with the next live packet. */
    public void setBattery(int percent) {
        battery = percent;
        batteryChanged = true;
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

    /**
     * Starts the stream: first the flash records, records * 7 / 16 packets recorded up to the link
     * (in the clock the app set), each sent on the app's ack of the one before; then live, one 0x30
     * packet every 246 samples (984 ms at 250 Hz) while linked.
     */
    private void startStream() {
        stopStream();
        streaming = true;
        lastPacket.clear();
        flashLeft = records * 7 / 16;
        if (flashLeft > 0) {
            begin(clockSeconds * 1000 + linkAt - clockSetAt - flashLeft * packetMillis());
            emitPacket();
        } else {
            startLive();
        }
    }

    private void startLive() {
        begin(clockMillis());
        main.postDelayed(streamTick, packetMillis());
    }

    /** The beat train from this patch-clock time on. */
    private void begin(long start) {
        streamStart = start;
        samplesSent = 0;
        beats = 0;
        int first = rr();
        nextBeat = streamStart + 200;
        lastBeat = nextBeat - first;
    }

    private void stopStream() {
        streaming = false;
        flashLeft = 0;
        main.removeCallbacks(streamTick);
    }

    private long clockMillis() {
        return clockSeconds * 1000 + SystemClock.uptimeMillis() - clockSetAt;
    }

    private String info(int field) {
        return deviceInfo.split(";")[field].trim();
    }

    private int sampleRate() {
        return Integer.parseInt(info(2));
    }

    private long packetMillis() {
        return 246 * 1000L / sampleRate();
    }

    /** The next RR interval (ms) of the beat train. */
    private int rr() {
        return rrPattern != null ? rrPattern[beats++ % rrPattern.length] : 60000 / heartRate;
    }

    /** One PQRST complex in millivolts, t ms from its R peak. */
    static double beat(double t) {
        return 0.15 * gauss(t + 200, 25) - 0.1 * gauss(t + 30, 8) + gauss(t, 10)
                - 0.25 * gauss(t - 30, 10) + 0.3 * gauss(t - 250, 40);
    }

    private static double gauss(double t, double width) {
        return Math.exp(-t * t / (2 * width * width));
    }

    /**
     * The 246 ECG samples since the last packet (scaled by the magnification of deviceInfo), the
     * RR intervals of the beats in them (up to five) and the heart rate, framed as Protocol0x30
     * reads them; then the timer runs again.
     */
    private void sendPacket() {
        if (!streaming || gatt == null) {
            streaming = false;
            return;
        }
        if (batteryChanged) {
            batteryChanged = false;
            notifyFrame(status());
        }
        emitPacket();
        main.postDelayed(streamTick, packetMillis());
    }

    private void emitPacket() {
        int rate = sampleRate();
        int magnification = Integer.parseInt(info(4));
        long start = streamStart + samplesSent * 1000 / rate;
        byte[] ecg = new byte[492];
        int[] rri = new int[5];
        int n = 0;
        for (int i = 0; i < 246; i++) {
            long t = streamStart + (samplesSent + i) * 1000 / rate;
            while (t >= nextBeat) {
                int interval = (int) (nextBeat - lastBeat);
                if (!leadOff && n < rri.length) {
                    rri[n++] = interval;
                }
                hr = Math.round(60000f / interval);
                lastBeat = nextBeat;
                nextBeat += rr();
            }
            double mv = leadOff ? 0 : beat(t - lastBeat) + beat(t - nextBeat);
            int value = (int) Math.round(mv * magnification);
            ecg[2 * i] = (byte) (value >> 8);
            ecg[2 * i + 1] = (byte) value;
        }
        samplesSent += 246;
        // payload of the 30 frames: seconds, lead flag, RR, motion, ECG, millis, HR (CRC after)
        byte[] payload = new byte[29 * 18 + 12];
        int seconds = (int) (start / 1000);
        put(payload, 0, seconds >> 16);
        put(payload, 2, seconds);
        payload[4] = (byte) (leadOff ? 0 : 0x01);
        for (int i = 0; i < 5; i++) {
            put(payload, 5 + 2 * i, rri[i]);
        }
        // the patch lies still: 0, 0, 64 (1 g) for each of the seven motion samples
        for (int at : new int[]{15, 18, 21, 24, 27, 29 * 18, 29 * 18 + 3}) {
            payload[at + 2] = 64;
        }
        System.arraycopy(ecg, 0, payload, 30, ecg.length);
        put(payload, 29 * 18 + 8, (int) (start % 1000));
        put(payload, 29 * 18 + 10, leadOff ? 0 : hr);
        int crc = ByteCrcUtils.crc16(payload);
        lastPacket.clear();
        for (int i = 0; i < 30; i++) {
            byte[] f = new byte[20];
            f[0] = 0x30;
            f[1] = (byte) i;
            System.arraycopy(payload, i * 18, f, 2, i < 29 ? 18 : 12);
            if (i == 29) {
                put(f, 14, crc);
            }
            lastPacket.add(encrypt(f));
            notifyFrame(lastPacket.get(i));
        }
        packets++;
    }

    private static void put(byte[] b, int at, int value) {
        b[at] = (byte) (value >> 8);
        b[at + 1] = (byte) value;
    }

    /** Bytes 2-17 under AES-128/ECB when deviceInfo says encryption, with the patch's key. */
    private byte[] encrypt(byte[] f) {
        if (!"1".equals(info(3))) {
            return f;
        }
        byte[] key = new byte[16];
        byte[] sn = serial.replace("Vitalscout_", "").replace("ECGRec_", "").getBytes();
        System.arraycopy(sn, 0, key, 0, Math.min(14, sn.length));
        byte[] hw = versions.split(";")[1].getBytes();
        System.arraycopy(hw, 0, key, 14, Math.min(2, hw.length));
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            System.arraycopy(cipher.doFinal(f, 2, 16), 0, f, 2, 16);
            return f;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The link drops (the patch went out of range): GATT state change, then the ACL broadcast. */
    public void dropLink() {
        stopStream();
        final BluetoothGatt g = gatt;
        gatt = null;
        if (g == null) {
            return;
        }
        main.post(() -> linkDown(g, true));
    }

    /** The link is down: the GATT state change (status 0x08, when the patch dropped it), then the ACL broadcast. */
    private void linkDown(BluetoothGatt g, boolean dropped) {
        setLinkState(BluetoothProfile.STATE_DISCONNECTED);
        if (dropped) {
            ShadowBluetoothGatt shadowGatt = Shadow.extract(g);
            shadowGatt.getGattCallback().onConnectionStateChange(g, 0x08, BluetoothProfile.STATE_DISCONNECTED);
        }
        Intent acl = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        acl.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        context.sendBroadcast(acl);
    }

    /**
     * The patch restarts in its DFU bootloader: the link drops, the patch no longer takes the app's
     * link, and the bootloader advertises under the patch's MAC plus one.
     */
    public void rebootToDfu() {
        connectable = false;
        dropLink();
        String next = String.format("%012X", Long.parseLong(address.replace(":", ""), 16) + 1);
        BluetoothDevice dfu = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(next.replaceAll("(..)(?!$)", "$1:"));
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(dfu, null, -50, System.nanoTime()));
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
            // By the entry's device: BluetoothDevice.toString() hides most of the address.
            Method deviceOf = Class.forName(ShadowBluetoothManager.class.getName() + "$BleDevice").getDeclaredMethod("device");
            deviceOf.setAccessible(true);
            for (Iterator<Object> it = devices.iterator(); it.hasNext(); ) {
                if (device.equals(deviceOf.invoke(it.next()))) {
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
