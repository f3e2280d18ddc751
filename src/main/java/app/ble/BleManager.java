/*
 * Routes BleController calls either to a process-wide lower-level BLE manager, for adapter, scan
 * and global work, or to a per-device DeviceMaster kept in the connections map. getConnection
 * fills the map lazily, so any per-device call creates and keeps a DeviceMaster for an unknown
 * Device, including queries such as isConnected. startScan shares the scannedDevices list with a
 * ScanWrapper that fills it, and connect later looks devices up there by id. connect wraps the
 * caller's listener so each stage is posted as a ConnectEvent. Auto-connect devices join the
 * ConnectManager monitor, and firm disconnects drop both the connection and the monitor entry.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import app.ble.event.ConnectEvent;
import connect.monitor.ConnectManager;
import app.protocol.codec.EventBusUtils;
import app.sdk.core.common.utils.StringUtils;
import app.ble.connect.request.CharacteristicReadCallbacks;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.SampleDataReceiveListener;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.ble.BluetoothScanListener;
import com.brirotro.sdk.ble.ota.OTAListener;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.common.ble.listener.BluetoothStateListener;
import com.brirotro.sdk.common.ble.scan.ScanOptions;
import com.brirotro.sdk.model.Device;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleManager implements BleController {
    public static final String TAG = "VitalBleManager";

    public static volatile BleManager instance;

    /**
     * Application context set by init; handed to every DeviceMaster that getConnection creates.
     */
    public Context context;
    /**
     * Supplied from outside through setMonitor and null until then; startMonitor, stopMonitor,
     * getDevices and destroy all use it directly.
     */
    public ConnectManager monitor;

    public ScanWrapper scanWrapper;
    /**
     * Holds the devices of the latest scan only: startScan clears it, the ScanWrapper appends to
     * this same list, and findDevice searches it by id.
     */
    public ArrayList<Device> scannedDevices = new ArrayList<>();
    /**
     * One DeviceMaster per Device key, so lookups depend on Device equality and hashing;
     * getConnection adds entries and releaseConnection removes them.
     */
    public HashMap<Device, DeviceMaster> connections = new HashMap<>();

    /**
     * Creates the instance on the first call and returns the same one on later calls.
     */
    public static BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    /**
     * 必须在使用前调用此方法;
     * 保存的是Application Context
     *
     * @param context 任意Context
     */
    public void init(Context context) {
        // Only the application context is kept here, while the lower-level manager is given the
        // context as it was passed in.
        this.context = context.getApplicationContext();
        ble.manager.BleManager.getInstance().init(context);
    }

    /**
     * 开始连接监控。（监控逻辑类由实现者选择并设置）
     *
     * @see #setMonitor(ConnectManager)
     * @see #destroy()
     */
    public void startMonitor() {
        // Needs a monitor from setMonitor first, otherwise this call throws.
        monitor.start();
    }

    /**
     * 停止连接监控。
     *
     * @see #startMonitor()
     */
    public void stopMonitor() {
        monitor.stop();
    }

    public Device getDeviceDetails(Device device) {
        DeviceMaster dev = connections.get(device);
        // Unlike getConnection, this does not create an entry, so a device with no connection
        // entry makes this call throw.
        return dev.getDevice();
    }

    /**
     * Prefers a Device from the latest scan with the same id; otherwise it builds a new Device
     * from the system BluetoothDevice that the lower-level manager returns for that id.
     */
    private Device findDevice(String deviceId) {
        for (Device device : scannedDevices) {
            if (device.getId().equals(deviceId)) {
                return device;
            }
        }
        BluetoothDevice b = ble.manager.BleManager.getInstance().getBluetoothDevice(deviceId);

        return new Device(b);
    }

    /**
     * Lookup or create: the first call for a Device makes its DeviceMaster and stores it, and
     * later calls return that same instance until releaseConnection removes it.
     */
    public DeviceMaster getConnection(Device device) {
        DeviceMaster dev = connections.get(device);
        if (dev == null) {
            dev = new DeviceMaster(context, device);
            connections.put(device, dev);
        }
        return dev;
    }

    private void releaseConnection(Device device) {
        DeviceMaster dev = connections.get(device);
        if (dev != null) {
            // Cleanup runs before the entry is dropped; a device with no entry is left alone.
            dev.cleanup();
            connections.remove(device);
        }
    }

    /**
     * 获取连接监控器中的设备列表。
     */
    public List<Device> getDevices() {
        return monitor.listDevices(0L);
    }

    /**
     * 蓝牙功能是否支持
     */
    @Override
    public int checkBle() {
        return ble.manager.BleManager.getInstance().checkBleRuntime();
    }

    /**
     * 释放资源
     */
    @Override
    public void destroy() {
        // Monitoring stops first, then every connection is cleaned up and removed, and the
        // lower-level manager is released last.
        stopMonitor();
        // 遍历副本，releaseConnection 会从 connections 中移除条目
        for (Map.Entry<Device, DeviceMaster> entry : new HashMap<>(connections).entrySet()) {
            releaseConnection(entry.getKey());
        }
        ble.manager.BleManager.getInstance().release();
    }

    /**
     * 蓝牙设置（禁用）
     */
    @Override
    public void disableBle() {
        ble.manager.BleManager.getInstance().disableBle();
    }

    /**
     * 禁用通知？
     */
    @Override
    public void disableNotification(Device mDevice, Callback callback) {
        getConnection(mDevice).disableNotification(callback);
    }

    /**
     * 断开连接
     */
    @Override
    public void disconnect(Device mDevice) {
        // Cancels through the DeviceMaster but keeps its entry in connections; connect calls this
        // to drop any earlier attempt before starting a new one.
        getConnection(mDevice).cancelConnect();
    }

    /**
     * 断开所有连接设备
     */
    @Override
    public void disconnectAll() {
        ble.manager.BleManager.getInstance().disconnectAll();
    }

    /**
     * 蓝牙设置（启用）
     */
    @Override
    public void enableBle() {
        ble.manager.BleManager.getInstance().enableBle();
    }

    /**
     * 启用通知？
     */
    @Override
    public void enableNotification(Device mDevice, final Callback callback) {
        // Adapts the indicate callback to the SDK Callback: start and error pass through, but
        // completion reports null, so the success flag is not forwarded.
        getConnection(mDevice).enableNotification(new CharacteristicReadCallbacks.IndicateCallback() {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onComplete(boolean success) {
                callback.onComplete(null);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * 获取设备的当前状态（即是否连接）
     */
    @Override
    public int getConnectStatus(Device mDevice) {
        return getConnection(mDevice).getState();
    }

    /**
     * 所有的状态为已连接的设备列表
     */
    @Override
    public List<Device> getConnectedDeviceList() {
        ArrayList<Device> result = new ArrayList<>();
        // Only devices that already have an entry are checked; each is already a key, so
        // isConnected finds its DeviceMaster and adds nothing to the map during this loop.
        for (Device mDevice : connections.keySet()) {
            if (isConnected(mDevice)) {
                result.add(mDevice);
            }
        }
        return result;
    }

    /**
     * 获取设备的时钟？
     */
    @Override
    public long getPatchClock(Device mDevice) {
        long time = getConnection(mDevice).getSyncTime();
        return time;
    }

    /**
     * 是否连接
     */
    @Override
    public boolean isConnected(Device mDevice) {
        return getConnection(mDevice).isConnected();
    }

    /**
     * 是否正在连接
     */
    @Override
    public boolean isConnecting(Device mDevice) {
        // Compares against the Android GATT connecting-state constant, so the DeviceMaster state
        // is read in those terms.
        return getConnection(mDevice).getState() == BluetoothGatt.STATE_CONNECTING;
    }

    /**
     * 读取远程RSSI
     */
    @Override
    public void readRemoteRssi(Device mDevice, Callback listener, boolean timedLoop) {
        getConnection(mDevice).readRssi(listener, timedLoop);
    }

    /**
     * 监听数据
     */
    @Override
    public void registDataReceiver(Device device, DataReceiveListener listener) {
        getConnection(device).setDataListener(listener);
    }

    /**
     * 监听样本点数据
     */
    @Override
    public void registSampleDataReceiver(Device mDevice, SampleDataReceiveListener sampleListener) {
        getConnection(mDevice).setSampleListener(sampleListener);
    }

    /**
     * 监听设备状态变化
     */
    @Override
    public void registStateListener(BluetoothStateListener listener) {
        ble.manager.BleManager.getInstance().addStateListener(listener);
    }

    /**
     * 启动OTA
     */
    @Override
    public void startOTA(Device mDevice, File firmware, OTAListener listener, boolean forceUpdate) {
        getConnection(mDevice).startOta(firmware, listener, forceUpdate);
    }

    /**
     * 启动OTA
     */
    @Override
    public void startOTA(Device mDevice, File firmware, OTAListener listener) {
        // The short overload always forces the update.
        startOTA(mDevice, firmware, listener, true);
    }

    /**
     * 开始扫描设备
     */
    @Override
    public void startScan(ScanOptions option, BluetoothScanListener listener) {
        // The list is cleared and reused rather than replaced, so the reference that findDevice
        // reads stays in step with the new scan's results.
        scannedDevices.clear();
        scanWrapper = new ScanWrapper(scannedDevices, listener);
        ble.manager.BleManager.getInstance().startScan(option, scanWrapper);
    }

    /**
     * 停止扫描设备
     */
    @Override
    public void stopScan() {
        ble.manager.BleManager.getInstance().stopScan();
    }

    /**
     * 解绑数据
     */
    @Override
    public void unregistDataReceiver(Device mDevice) {
        getConnection(mDevice).clearDataListener();
    }

    /**
     * 解绑样本点数据
     */
    @Override
    public void unregistSampleDataReceiver(Device mDevice) {
        getConnection(mDevice).clearSampleListener();
    }

    /**
     * 解绑设备状态变化
     */
    @Override
    public void unregistStateListener(BluetoothStateListener listener) {
        ble.manager.BleManager.getInstance().removeStateListener(listener);
    }

    /**
     * 连接设备
     */
    @Override
    public void connect(Device mDevice, BleConnectOptions options, BluetoothConnectListener listener) {
        // Rejects a null device or a blank id with a RuntimeException before any connection is
        // touched.
        if (mDevice == null || StringUtils.isBlank(mDevice.getId())) {
            throw new RuntimeException("Device can not be null, or it's id can not be blank");
        }
        // Cancels any current or pending connection of this device first, so the new attempt does
        // not overlap an older one.
        disconnect(mDevice);

        final BluetoothConnectListener connectListener = listener;
        final BleConnectOptions conOptions = options;

        getConnection(mDevice).connect(options, new BluetoothConnectListener() {
            @Override
            public void onStart(Device device) {
                // Each stage posts its ConnectEvent before it calls the caller's listener, which
                // is optional.
                EventBusUtils.getDefaultBus().post(ConnectEvent.createStartEvent(device.getId()));

                if (connectListener != null) {
                    connectListener.onStart(device);
                }
            }

            @Override
            public void onConnected(Device device) {
                EventBusUtils.getDefaultBus().post(ConnectEvent.createConnectedEvent(device.getId()));
                // Replaces the stored device with the scanned one that has the same id, or with a
                // new one built from the system device, so getDeviceDetails later returns that
                // object.
                getConnection(device).updateDevice(findDevice(device.getId()));
                if (connectListener != null) {
                    connectListener.onConnected(device);
                }
            }

            @Override
            public void onServiceReady(Device device) {
                EventBusUtils.getDefaultBus().post(ConnectEvent.createServiceReadyEvent(device.getId()));
                if (connectListener != null) {
                    connectListener.onServiceReady(device);
                }
            }

            @Override
            public void onEnableNotify(Device device) {
                EventBusUtils.getDefaultBus().post(ConnectEvent.createEnableNotifyEvent(device.getId()));
                if (connectListener != null) {
                    connectListener.onEnableNotify(device);
                }
            }

            @Override
            public void onDeviceReady(Device device) {
                EventBusUtils.getDefaultBus().post(ConnectEvent.createDeviceReadyEvent(device.getId()));

                // Reads the options given to connect; only auto-connect devices are added to the
                // monitor.
                if (conOptions.isAutoConnect()) {
                    // 仅限于将自动连接的设备，纳入到连接监控中来;
                    getMonitor(BleManager.this).addDevice(device);
                }

                if (connectListener != null) {
                    connectListener.onDeviceReady(device);
                }
            }

            @Override
            public void onDisconnected(Device device, boolean firm) {
                EventBusUtils.getDefaultBus().post(ConnectEvent.createDisconnectedEvent(device.getId(), firm));
                // A firm disconnect drops both the DeviceMaster and the monitor entry, so the next
                // call for this device creates a new connection; a non-firm disconnect leaves both
                // in place.
                if (firm) {
                    // 释放连接实例；
                    releaseDevice(BleManager.this, device);
                    // 不再需要监控，除非再次连接；
                    getMonitor(BleManager.this).removeDevice(device);
                }
                if (connectListener != null) {
                    connectListener.onDisconnected(device, firm);
                }
            }

            @Override
            public void onError(Device device, int errorCode, String errorMessage) {
                EventBusUtils.getDefaultBus().post(ConnectEvent.createErrorEvent(device.getId(), errorCode, errorMessage));
                if (connectListener != null) {
                    connectListener.onError(device, errorCode, errorMessage);
                }
            }
        });
    }

    @Override
    public void disconnect(Device device, BluetoothConnectListener listener) {
        // Unlike the single-argument disconnect, this calls disconnect on the DeviceMaster instead
        // of cancelConnect and reports progress to the listener.
        getConnection(device).disconnect(listener);
    }

    /**
     * 发送指令
     */
    public void sendCommand(RealCommand cmd) {
        // The command carries its own target device, which selects the connection or creates it.
        getConnection(cmd.getDevice()).executeCommand(cmd);
    }

    /**
     * 由实现者通过此方法来提供监控实现
     */
    public void setMonitor(ConnectManager monitor) {
        // Replaces any earlier monitor without stopping it.
        this.monitor = monitor;
    }

    /**
     * Static helpers that the anonymous listener in connect uses to reach this manager's private
     * connection release and its monitor.
     */
    private static void releaseDevice(BleManager bleManager, Device device) {
        bleManager.releaseConnection(device);
    }

    private static ConnectManager getMonitor(BleManager bleManager) {
        return bleManager.monitor;
    }
}
