/*
 * Declares what a BLE device layer offers its callers: adapter control and checks, scanning,
 * per-device connect and disconnect, notification and RSSI reads, data and sample listeners,
 * adapter state listeners and firmware updates. Most per-device operations take a Device that
 * selects which connection they act on.
 */
package app.ble;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.SampleDataReceiveListener;
import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.ble.BluetoothScanListener;
import com.brirotro.sdk.ble.ota.OTAListener;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.common.ble.listener.BluetoothStateListener;
import com.brirotro.sdk.common.ble.scan.ScanOptions;
import com.brirotro.sdk.model.Device;

import java.io.File;
import java.util.List;

public interface BleController {
    int checkBle();

    void destroy();

    void disableBle();

    void disableNotification(Device mDevice, Callback callback);

    /**
     * Single-argument disconnect with no progress reporting; the overload at the end of the
     * interface also takes a listener.
     */
    void disconnect(Device mDevice);

    void disconnectAll();

    void enableBle();

    void enableNotification(Device mDevice, Callback callback);

    int getConnectStatus(Device mDevice);

    List<Device> getConnectedDeviceList();

    long getPatchClock(Device mDevice);

    boolean isConnected(Device mDevice);

    boolean isConnecting(Device mDevice);

    void readRemoteRssi(Device mDevice, Callback listener, boolean timedLoop);

    void registDataReceiver(Device mDevice, DataReceiveListener listener);

    void registSampleDataReceiver(Device mDevice, SampleDataReceiveListener sampleListener);

    void registStateListener(BluetoothStateListener listener);

    /**
     * Lets the caller choose whether the update is forced; the shorter overload leaves that choice
     * to the implementation.
     */
    void startOTA(Device mDevice, File firmware, OTAListener listener, boolean forceUpdate);

    void startOTA(Device mDevice, File firmware, OTAListener listener);

    void startScan(ScanOptions option, BluetoothScanListener listener);

    void stopScan();

    void unregistDataReceiver(Device mDevice);

    void unregistSampleDataReceiver(Device mDevice);

    void unregistStateListener(BluetoothStateListener listener);

    /**
     * Takes connect options and a listener that is told about each stage of the connection, from
     * start to device ready, as well as disconnection and errors.
     */
    void connect(Device mDevice, BleConnectOptions options, BluetoothConnectListener listener);

    /**
     * 断开设备，取消连接
     *
     * @param device   待断开连接的设备
     * @param listener 断开连接的进行状态
     */
    void disconnect(Device device, BluetoothConnectListener listener);

}
