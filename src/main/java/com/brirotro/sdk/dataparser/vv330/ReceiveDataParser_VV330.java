package com.brirotro.sdk.dataparser.vv330;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.model.BatteryInfo;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.Person;
import com.brirotro.sdk.model.SampleData;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.protocol.codec.ByteUtils;
import app.stream.DataParser;
import app.stream.DeviceDataStream;

/**
 * A VV330 patch's data path: its stream frames and ECG record packets go through DataParser
 * (decrypt, decode) into the device's DeviceDataStream (interceptors, then the listener).
 * Samples can also be fed in from outside with a DataFeedEvent on the default EventBus.
 */
public class ReceiveDataParser_VV330 {
    public static final String BASELINE = "baseline";

    /** Whether the patch's live stream is stopped, by device id. */
    public static final Map<String, Boolean> stopped = new ConcurrentHashMap<>();

    public static void setStopped(Device device, boolean isStopped) {
        stopped.put(device.getId(), isStopped);
    }

    public static boolean isStopped(Device device) {
        Boolean value = stopped.get(device.getId());
        return value != null && value;
    }

    /** A sample to run through a device's stream as if the patch had sent it. */
    public static class DataFeedEvent {
        public Device device;
        public SampleData sampleData;
    }

    public Device device;
    public DataReceiveListener listener;
    public DeviceDataStream stream;
    public DataParser dataParser;

    public ReceiveDataParser_VV330(Device device, DataReceiveListener listener) {
        this.device = device;
        this.listener = listener;
        this.stream = new DeviceDataStream(device, listener);
        this.dataParser = new DataParser(device, stream, listener);
    }

    public void connect() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void start() {
        dataParser.start(false);
    }

    /** The patch's clock at sync time: samples older than it are flash replays. */
    public void syncTime(long timestamp) {
        dataParser.setTimeOffset(timestamp);
    }

    /** Turns the app-side baseline removal on or off (off when the patch removes it itself). */
    public void setEnabled(boolean enabled) {
        stream.rawChain.setEnabled(BASELINE, enabled);
        stream.flashChain.setEnabled(BASELINE, enabled);
    }

    public void setPerson(Person person) {
        dataParser.setPerson(person);
    }

    /**
     * Data packets, as against command replies (0xFF 0xFE ...) and the signature reply (0x37).
     */
    public static boolean isFlashPacket(byte[] data) {
        if (data == null || data.length == 0) {
            return false;
        }
        boolean reply = data.length > 1 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE;
        return !reply && (data[0] & 0xFF) != 0x37;
    }

    public void handleFlashData(byte[] data) {
        dataParser.parse(data);
    }

    public void parse(byte[] data) {
        dataParser.parse(data);
    }

    /**
     * level in percent, charge state (0 none, 1 charging, 2 charged), voltage in mV high byte first.
     * Every battery the patch reports goes on to the listener's onBatteryChange, under "data".
     */
    public BatteryInfo readBatteryInfo(byte level, byte charge, byte[] voltage) {
        BatteryInfo info = new BatteryInfo(level & 0xFF, BatteryInfo.ChargeStatus.valueOf(charge & 0xFF),
                ByteUtils.bytesToIntPadded(voltage));
        if (listener != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("data", info);
            listener.onBatteryChange(device, data);
        }
        return info;
    }

    @Subscribe
    public void onDataFeed(DataFeedEvent event) {
        if (device.equals(event.device)) {
            stream.enqueue(event.sampleData);
        }
    }

    public void destroy() {
        EventBus.getDefault().unregister(this);
        dataParser.release();
    }
}
