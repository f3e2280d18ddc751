/*
 * Adapts lower-level scan callbacks into BluetoothScanListener calls: each callback is first
 * posted as a ScanEvent on the default event bus, then forwarded to the listener when one is set.
 * Scan results are filtered by BleDeviceChecker and added without duplicates to a list shared with
 * the creator.
 */
package app.ble;

import no.nordicsemi.android.support.v18.scanner.ScanResult;
import com.brirotro.sdk.ble.BluetoothScanListener;
import com.brirotro.sdk.common.ble.scan.BleScanListener;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.model.Device;

import app.sdk.core.ble.BleDeviceChecker;
import scan.event.ScanEvent;
import app.protocol.codec.EventBusUtils;

import java.util.ArrayList;

/**
 * 重新封装蓝牙扫描接口
 *
 */
public class ScanWrapper implements BleScanListener {

    public static final String TAG = "VitalScanWrapper";

    /**
     * May be null; each forwarding call checks it.
     */
    public BluetoothScanListener listener;
    /**
     * The same list object the creator passed in, BleManager's scannedDevices, so additions show
     * up there.
     */
    public ArrayList<Device> devices;

    public ScanWrapper(ArrayList<Device> devices, BluetoothScanListener listener) {
        this.devices = devices;
        this.listener = listener;
    }

    @Override
    public void onError(int i, String s) {
        EventBusUtils.getDefaultBus().post(ScanEvent.createErrorEvent(i, s));
        LogUtils.i(TAG + "#onError: code = " + i + ", msg = " +s );
        if (listener != null) {
            listener.onError(i, s);
        }
    }

    @Override
    public void onScanResult(ScanResult scanResult) {
        // Posted for every raw result before filtering, so bus subscribers also see devices the
        // checker rejects.
        EventBusUtils.getDefaultBus().post(ScanEvent.createScanResultEvent(scanResult));

        String deviceName = scanResult.getDevice().getName();
        String deviceId = scanResult.getDevice().getAddress();
        // Builds the Device from the hardware address as id, the advertised name and this result's
        // signal strength.
        Device d = new Device(deviceId, deviceName, scanResult.getRssi());
        if(!BleDeviceChecker.isAllowed(d)) {
            return;
        }
        // Duplicates are judged by Device equality through contains; a repeat sighting updates
        // neither the list nor the listener, so the RSSI kept is from the first sighting.
        if (!devices.contains(d)) {
            LogUtils.i("found a " + d.toString());
            devices.add(d);
            if (listener != null) {
                listener.onDeviceFound(d);
            }
        }
    }

    @Override
    public void onStart() {
        EventBusUtils.getDefaultBus().post(ScanEvent.createStartEvent());
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    public void onStop() {
        EventBusUtils.getDefaultBus().post(ScanEvent.createStopEvent());

        if (listener != null) {
            listener.onStop();
        }
        LogUtils.i("bluetooth scan onStop()");
    }
}
