/*
 * Manages one BLE device: connecting it, running a fixed sequence of setup commands once services
 * are ready, routing notified bytes into a per-model controller and forwarding decoded results to
 * the app's listeners. connect() gives BleManager a callback whose onConnecting starts the chain
 * loadDeviceInfo, loadVersions, enableNotifyAndLoad, loadSerial, loadSettings, loadPatchStatus, an
 * optional baseline command, then syncTimeNow. Each step starts the next only from its onComplete,
 * and most step failures disconnect and report onError. ConnectCallback finishes the chain through
 * the static accessors at the end of the class. Incoming characteristic bytes are posted to
 * commandHandler and decoded there. Cleanup tears down the controller and queued work on
 * disconnect or failure.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;

import app.sdk.core.CallbackDefaults;

import app.sdk.core.common.ble.connect.ConnectCallbackDefaults;
import app.sdk.core.common.ble.connect.defaults.IndicateCallbackDefaults;
import app.ble.connect.request.CharacteristicReadCallbacks;
import app.ble.connect.request.DescriptorNotifyCallbacks;
import app.thread.LooperPool;
import app.thread.LooperType;
import app.protocol.codec.EventBusUtils;
import app.sdk.core.common.utils.StringUtils;
import app.protocol.codec.VersionComparator;
import device.command.DefaultDeviceCommand;
import device.command.DeviceCommand;
import device.command.Vv330DeviceCommand;
import ble.manager.BleManager;
import app.ecg.decode.EcgDecoder250;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.SampleDataReceiveListener;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.base.CommandFactory;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.ble.ota.OTAListener;
import com.brirotro.sdk.ble.ota.OTAManager;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import org.greenrobot.eventbus.Subscribe;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.model.PatchStatusInfo;
import com.brirotro.sdk.model.Person;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.repository.local.database.DatabaseManager;
import com.brirotro.sdk.repository.local.database.VitalDevice;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * DeviceMaster is the core device connection manager and wrapper.
 * It handles device connection state, data listeners, commands, and OTA.
 */
public class DeviceMaster {

    public static final String TAG = "DeviceMaster";

    public Context context;
    public Device device;
    /**
     * Per-model decoder and command sender. It is created once device info arrives and destroyed
     * by cleanup; writeData calls it without a null check.
     */
    public DeviceCommand controller;
    /**
     * Receives sample payloads picked out by forwardingListener; while null, those samples are
     * dropped.
     */
    public SampleDataReceiveListener sampleListener;
    /**
     * App listener for every data event; it is read on each event, so it can be swapped or cleared
     * at any time.
     */
    public DataReceiveListener dataListener;
    /**
     * Last profile received for this device through ProfileEvent. It is applied to the controller
     * now if one exists, or by createController later.
     */
    public Person person;
    /**
     * Handler on the command looper. It runs incoming-data decoding and the delayed ready and
     * setting tasks; both cleanup methods drop everything still queued on it.
     */
    public Handler commandHandler;
    /**
     * Main-thread handler that ReadyPoster uses to deliver onDeviceReady.
     */
    public Handler callbackHandler;
    /**
     * Runs RealCommands given to executeCommand; its current command is what writeData decodes
     * incoming bytes against.
     */
    public BleConnectMaster dispatcher;
    /**
     * Builds the RealCommand for each setup step from a CommandRequest and its callback.
     */
    public CommandFactory commandFactory;
    public OTAManager otaManager;
    /**
     * Shared BleManager singleton; every call on it is keyed by device.getId().
     */
    public BleManager connectionManager;
    /**
     * Device time of the last sync. ConnectCallback sets it from the device reply, or from the
     * request time when the reply has none.
     */
    public long syncTime;

    /** Forwarding data listener to external listeners. */
    public DataReceiveListener forwardingListener = new DataReceiveListener() {
        @Override
        public void onReceiveData(Device dev, Map<String, Object> data) {
            if (dataListener != null) {
                dataListener.onReceiveData(dev, data);
            }
            // A SampleData under "data" also goes to sampleListener. Its "flash" flag defaults to
            // false when absent, so a sample without the flag is reported with isFlash false.
            if (sampleListener != null && data != null
                    && data.get("data") != null
                    && data.get("data") instanceof SampleData) {
                SampleData sampleData = (SampleData) data.get("data");
                Boolean isFlash = (Boolean) sampleData.getData("flash");
                isFlash = (isFlash == null ? false : isFlash);
                sampleListener.onReceiveSampleData(dev, isFlash, sampleData);
            }
        }

        // Raw, battery, simple-data and flash-finish events pass through unchanged; they are
        // dropped when no dataListener is set.
        @Override
        public void onReceiveRawData(Device device, Map<String, Object> data) {
            if (dataListener != null) {
                dataListener.onReceiveRawData(device, data);
            }
        }

        @Override
        public void onBatteryChange(Device device, Map<String, Object> data) {
            if (dataListener != null) {
                dataListener.onBatteryChange(device, data);
            }
        }

        @Override
        public void onReceiveSimpleData(Device device, Map<String, Object> data) {
            if (dataListener != null) {
                dataListener.onReceiveSimpleData(device, data);
            }
        }

        @Override
        public void onLeadStatusChange(Device device, boolean leadOff) {
            // Lead-off resets the decoder setting to mode 0 before listeners hear of it;
            // sendSetting does nothing for VV310 devices.
            if (leadOff) {
                sendSetting(0);
            }
            if (dataListener != null) {
                dataListener.onLeadStatusChange(device, leadOff);
            }
        }

        @Override
        public void onFlashUploadFinish(Device device) {
            if (dataListener != null) {
                dataListener.onFlashUploadFinish(device);
            }
        }
    };

    /**
     * Event-bus message carrying a profile for one device. Every registered DeviceMaster receives
     * it, and only the one whose device matches keeps it.
     */
    public static class ProfileEvent {
        public Device device;
        public Person person;
    }

    /**
     * Construct DeviceMaster for a specific device.
     */
    public DeviceMaster(Context context, Device device) {
        this.context = context;
        this.device = device;
        this.connectionManager = BleManager.getInstance();
        this.dispatcher = new BleConnectMaster();
        // Command work runs on a LooperPool looper, apart from the main-thread handler created
        // next.
        this.commandHandler = LooperPool.newHandler(LooperType.COMMAND);
        this.callbackHandler = LooperPool.newMainHandler();
        this.otaManager = new OTAManager();
        this.commandFactory = new CommandFactory();
        // Registration lets onInitProfileEvent receive ProfileEvents; the public cleanup() removes
        // it again.
        EventBusUtils.register2(this);
    }

    /**
     * Returns if the device is connected.
     */
    public boolean isConnected() {
        // State queries go straight to BleManager for this device id; nothing is cached here.
        return connectionManager.isConnected(device.getId());
    }

    /**
     * Returns if the device is bonded.
     */
    public boolean isBonded() {
        return connectionManager.isBonded(device.getId());
    }

    /**
     * Gets device's connection state.
     */
    public int getState() {
        return connectionManager.getConnectionState(device.getId());
    }

    /**
     * Gets data event listener.
     */
    public DataReceiveListener getDataListener() {
        return dataListener;
    }

    /**
     * Gets sample data event listener.
     */
    public SampleDataReceiveListener getSampleListener() {
        return sampleListener;
    }

    /**
     * Gets the device.
     */
    public Device getDevice() {
        return device;
    }

    /**
     * Gets the device controller.
     */
    public DeviceCommand getController() {
        return controller;
    }

    /**
     * Gets the last synchronized device time.
     */
    public long getSyncTime() {
        return syncTime;
    }

    /**
     * Builds the controller only when none exists, so it is built at most once per connection.
     * VV310 devices get DefaultDeviceCommand and every other model gets Vv330DeviceCommand, both
     * wired to forwardingListener. A profile that arrived before the controller existed is applied
     * right away.
     */
    private void createController() {
        if (controller == null) {
            if (device.isVV310()) {
                controller = new DefaultDeviceCommand(device, forwardingListener);
            } else {
                controller = new Vv330DeviceCommand(device, forwardingListener);
            }
            if (person != null) {
                controller.setPerson(person);
            }
        }
    }

    /**
     * Updates device data listener.
     */
    public void setDataListener(DataReceiveListener listener) {
        this.dataListener = listener;
    }

    /**
     * Clears device data listener.
     */
    public void clearDataListener() {
        this.dataListener = null;
    }

    /**
     * Updates device sample data reception listener.
     */
    public void setSampleListener(SampleDataReceiveListener listener) {
        this.sampleListener = listener;
    }

    /**
     * Clears sample data listener.
     */
    public void clearSampleListener() {
        this.sampleListener = null;
    }

    /**
     * Passes data received from the device to the controller.
     */
    public void writeData(byte[] data) {
        // Null or empty packets are dropped. Other packets are decoded against the command the
        // dispatcher is currently running, so a reply is matched to the request in flight.
        if (data != null && data.length != 0) {
            controller.handleDataReceived(dispatcher.getCurrentCommand(), data);
        }
    }

    @Subscribe
    public void onInitProfileEvent(ProfileEvent event) {
        // Relies on Device.equals, so events for other devices leave this instance unchanged.
        if (this.device.equals(event.device)) {
            this.person = event.person;
            if (this.controller != null) {
                this.controller.setPerson(this.person);
            }
        }
    }

    /**
     * Executes a real command.
     */
    public void executeCommand(RealCommand command) {
        // Commands sent this way go through this instance's dispatcher, the same one writeData
        // asks for the current command.
        command.setDispatcher(dispatcher);
        dispatcher.dispatch(command);
    }

    /**
     * Connects the device with the given options.
     */
    public void connect(BleConnectOptions options, BluetoothConnectListener listener) {
        // Maps BleManager events onto listener calls. onConnecting starts the setup chain, and
        // both onStateChanged and onFailed end with the per-connection cleanup for that mac.
        connectionManager.connect(device.getId(), options, new app.ble.connect.BleConnectMaster.BleConnectCallback() {
            @Override
            public void onConnected(String mac) {
                // Link-up is reported as onStart; the device is not ready for use until the chain
                // ends with onDeviceReady.
                if (listener != null) {
                    listener.onStart(device);
                }
            }

            @Override
            public void onRetryConnect(String mac, int status, int count, long timeout) {
                if (listener != null) {
                    listener.onRetryConnect(mac, status, count, timeout);
                }
            }

            @Override
            public void onDisconnected(String mac) {
                LogUtils.i("BluetoothConnectListener#onConnected(" + mac + ")");
                if (listener != null) {
                    listener.onConnected(device);
                }
            }

            @Override
            public void onStateChanged(String mac, boolean isManual) {
                LogUtils.i("BluetoothConnectListener#onDisconnected(mac = " + mac
                        + ", isForce = " + isManual + ")");
                // A manual disconnect also removes the saved device record before the listener is
                // told.
                if (isManual) {
                    deleteDevice(device);
                }
                if (listener != null) {
                    listener.onDisconnected(device, isManual);
                }
                // Runs after the listener call. It cancels queued command-handler tasks, including
                // pending ready and setting posts, and destroys the controller.
                cleanup(mac);
            }

            @Override
            public void onFailed(String mac, int errorCode, String message) {
                LogUtils.i("BluetoothConnectListener#onError(code = " + errorCode + ", msg = " + message + ")");
                if (listener != null) {
                    listener.onError(device, errorCode, message);
                }
                cleanup(mac);
            }

            @Override
            public void onConnecting(String mac) {
                if (listener != null) {
                    listener.onServiceReady(device);
                }
                LogUtils.i("BluetoothConnectListener#onServiceReady()");
                // Setup chain: device info, versions, notification, serial, settings, patch status, time sync
                loadDeviceInfoFor(DeviceMaster.this, listener);
            }
        });
    }

    /**
     * Per-connection teardown: it drops queued commandHandler tasks, removes the characteristic
     * listeners for this mac, clears the dispatcher and destroys the controller. Unlike cleanup(),
     * it keeps the data listener and the event-bus registration, and a later createController
     * builds a fresh controller.
     */
    private void cleanup(String mac) {
        commandHandler.removeCallbacksAndMessages(null);
        connectionManager.clearCharacteristicListeners(mac);
        dispatcher.clear();
        if (controller != null) {
            controller.destroy();
            controller = null;
        }
    }

    private void loadSerial(BluetoothConnectListener listener) {
        // Fourth step of the chain, reached after notifications are enabled.
        CommandRequest request = new CommandRequest.Builder().setType(1015).build();
        RealCommand command = commandFactory.createCommand(device, request, new Callback() {
            @Override
            public void onError(int code, String message) {
                // A failing setup step disconnects first, then reports onError with that step's
                // code and message.
                unbindDevice();
                if (listener != null) {
                    listener.onError(device, code, message);
                }
            }

            @Override
            public void onComplete(Map<String, Object> result) {
                String serial = (String) result.get("sn");
                // The chain continues to loadSettings only when a non-empty serial arrives. Before
                // that, the serial and the hardware version stored by loadVersions are passed to
                // the controller.
                if (!StringUtils.isEmpty(serial)) {
                    device.setSn(serial);
                    controller.sendCommand(device.getSn(), device.getHwVersion());
                    loadSettingsFor(DeviceMaster.this, listener);
                }
            }

            @Override
            public void onStart() {
                CallbackDefaults.onStartDefault(this);
            }

            @Override
            public void onCancel() {
                CallbackDefaults.onCancelDefault(this);
            }
        });
        VitalClient.getInstance().execute(command);
    }

    private void loadVersions(BluetoothConnectListener listener) {
        // Second step; it runs after loadDeviceInfo has created the controller.
        CommandRequest request = new CommandRequest.Builder().setType(1016).build();
        RealCommand command = commandFactory.createCommand(device, request, new Callback() {
            @Override
            public void onError(int code, String message) {
                unbindDevice();
                if (listener != null) {
                    listener.onError(device, code, message);
                }
            }

            @Override
            public void onStart() {
                CallbackDefaults.onStartDefault(this);
            }

            @Override
            public void onCancel() {
                CallbackDefaults.onCancelDefault(this);
            }

            @Override
            public void onComplete(Map<String, Object> result) {
                String fwVersion = (String) result.get("fwVersion");
                String hwVersion = (String) result.get("hwVersion");
                // Both versions are stored even when null; the hardware version is later sent to
                // the controller along with the serial.
                device.setFwVersion(fwVersion);
                device.setHwVersion(hwVersion);
                // A firmware version strictly between 1.0.9.0001 and 1.0.9.0016 marks the device
                // as VVBP. For example, 1.0.9.0005 is changed, while 1.0.9.0001 and 1.0.9.0016
                // themselves are not. A null or empty version skips the check.
                if (!StringUtils.isEmpty(fwVersion)) {
                    if (VersionComparator.compare(fwVersion, "1.0.9.0001") > 0
                            && VersionComparator.compare(fwVersion, "1.0.9.0016") < 0) {
                        device.setModel(DeviceModel.VVBP);
                    }
                }
                // Registered only here, after the controller exists, so writeData has a controller
                // to use. Each notification is posted to commandHandler, so decoding happens on
                // the command looper in arrival order.
                connectionManager.addCharacteristicListener(device.getId(), new BleManager.CharacteristicChangedListener() {
                    @Override
                    public void onCharacteristicChanged(BluetoothDevice device2,
                                                       BluetoothGattCharacteristic charact, byte[] rawData) {
                        commandHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                writeData(rawData);
                            }
                        });
                    }
                });
                if (controller != null) {
                    controller.connect();
                }
                enableNotificationFor(DeviceMaster.this, listener);
            }
        });
        VitalClient.getInstance().execute(command);
    }

    private void loadDeviceInfo(BluetoothConnectListener listener) {
        // First step of the chain. Its completion creates the controller, which every later step
        // relies on.
        CommandRequest request = new CommandRequest.Builder().setType(1018).build();
        RealCommand command = commandFactory.createCommand(device, request, new Callback() {
            @Override
            public void onComplete(Map<String, Object> result) {
                // The result is copied into a new map before it is stored on the device.
                final HashMap<String, Object> map = new HashMap<>(result);
                device.setDeviceInfo(map);
                createController();
                loadVersionsFor(DeviceMaster.this, listener);
            }

            @Override
            public void onError(int code, String message) {
                unbindDevice();
                if (listener != null) {
                    listener.onError(device, code, message);
                }
            }

            @Override
            public void onStart() {
                CallbackDefaults.onStartDefault(this);
            }

            @Override
            public void onCancel() {
                CallbackDefaults.onCancelDefault(this);
            }
        });
        VitalClient.getInstance().execute(command);
    }

    private void loadSettings(BluetoothConnectListener listener) {
        // Fifth step. The settings result is not read; only success moves the chain on to patch
        // status.
        CommandRequest request = new CommandRequest.Builder().setType(1005).build();
        RealCommand command = commandFactory.createCommand(device, request, new Callback() {
            @Override
            public void onComplete(Map<String, Object> result) {
                loadPatchStatusFor(DeviceMaster.this, listener);
            }

            @Override
            public void onError(int code, String message) {
                unbindDevice();
                if (listener != null) {
                    listener.onError(device, code, message);
                }
            }

            @Override
            public void onStart() {
                CallbackDefaults.onStartDefault(this);
            }

            @Override
            public void onCancel() {
                CallbackDefaults.onCancelDefault(this);
            }
        });
        VitalClient.getInstance().execute(command);
    }

    private void syncTimeNow(BluetoothConnectListener listener) {
        // The same timestamp is given to ConnectCallback as the fallback sync time when the device
        // reply carries none.
        long sysTime = System.currentTimeMillis();
        CommandRequest request = new CommandRequest.Builder()
                .setType(1006)
                .addParam("time", sysTime)
                .build();
        ConnectCallback connectCallback = new ConnectCallback(this, sysTime, listener);
        RealCommand command = commandFactory.createCommand(device, request, connectCallback);
        VitalClient.getInstance().execute(command);
    }

    /**
     * Disconnects the device if it has a valid id.
     */
    public void unbindDevice() {
        // Only ids that pass StringUtils.isValidMac are disconnected; other ids are ignored
        // without an error.
        if (device != null && StringUtils.isValidMac(device.getId())) {
            connectionManager.disconnect(device.getId());
        }
    }

    /**
     * Stops device connection.
     */
    public void disconnect(BluetoothConnectListener listener) {
        // Uses its own callback. Start, state change and failure reach the listener, while the
        // remaining events go to ConnectCallbackDefaults. No cleanup is run in this callback.
        if (device != null && StringUtils.isValidMac(device.getId())) {
            connectionManager.disconnect(device.getId(), new app.ble.connect.BleConnectMaster.BleConnectCallback() {
                @Override
                public void onStateChanged(String mac, boolean isManual) {
                    if (listener != null) {
                        listener.onDisconnected(device, isManual);
                    }
                }

                @Override
                public void onConnected(String mac) {
                    if (listener != null) {
                        listener.onStart(device);
                    }
                }

                @Override
                public void onFailed(String mac, int errorCode, String message) {
                    if (listener != null) {
                        listener.onError(device, errorCode, message);
                    }
                }

                @Override
                public void onConnecting(String mac) {
                    ConnectCallbackDefaults.onServiceReadyDefault(this, mac);
                }

                @Override
                public void onDisconnected(String mac) {
                    ConnectCallbackDefaults.onConnectedDefault(this, mac);
                }

                @Override
                public void onRetryConnect(String mac, int status, int count, long timeout) {
                    ConnectCallbackDefaults.onRetryConnectDefault(this, mac, status, count, timeout);
                }
            });
        }
    }

    /**
     * Cancels connecting to the device if it has a valid id.
     */
    public void cancelConnect() {
        if (device != null && StringUtils.isValidMac(device.getId())) {
            connectionManager.cancelConnect(device.getId());
        }
    }

    /**
     * Starts OTA for the device.
     */
    public void startOta(File file, OTAListener listener, boolean enableNotification) {
        // OTA is handled by otaManager, configured through its chained setters and started at
        // once.
        otaManager.setDevice(device)
                .setFile(file)
                .registCallback(listener)
                .setNofication(enableNotification)
                .startOTA();
    }

    /**
     * Copies a non-empty name and a non-zero RSSI from the given device.
     */
    public void updateDevice(Device device) {
        // An empty name or an RSSI of 0 keeps the stored value. For example, a scan result with
        // rssi 0 and name "" leaves both fields unchanged.
        if (!StringUtils.isEmpty(device.getName())) {
            this.device.setName(device.getName());
        }
        if (device.getRssi() != 0) {
            this.device.setRssi(device.getRssi());
        }
    }

    /**
     * Reads the remote RSSI of the device.
     */
    public void readRssi(final Callback callback) {
        readRssi(callback, true);
    }

    /**
     * Reads the remote RSSI of the device.
     */
    public void readRssi(final Callback callback, final boolean notify) {
        // The notify flag turns logging on here and is also passed on to BleManager. The RSSI is
        // repackaged as a map under "rssi" for the generic Callback, whose methods are called
        // without a null check.
        connectionManager.setDescriptorNotify(device.getId(), new DescriptorNotifyCallbacks.RssiCallback() {
            @Override
            public void onError(int errorCode, String message) {
                if (notify) {
                    LogUtils.w("readRemoteRssi onError(code = " + errorCode + ", msg = " + message + ")");
                }
                callback.onError(errorCode, message);
            }

            @Override
            public void onComplete(int rssi, int status) {
                if (notify) {
                    LogUtils.i("readRemoteRssi onComplete(rssi = " + rssi + ", status = " + status + ")");
                }
                Map<String, Object> map = new HashMap<>();
                map.put("rssi", rssi);
                callback.onComplete(map);
            }

            @Override
            public void onStart() {
                callback.onStart();
            }
        }, notify);
    }

    /**
     * Enables notification on the device's data characteristic.
     */
    public void enableNotification(CharacteristicReadCallbacks.IndicateCallback callback) {
        enableNotification(callback, true);
    }

    /**
     * Enables notification on the device's data characteristic.
     */
    public void enableNotification(final CharacteristicReadCallbacks.IndicateCallback callback, final boolean notify) {
        // Subscribes to the data characteristic named in BleUuids. Every result is logged and
        // passed straight to the caller's callback, which is called without a null check.
        connectionManager.setCharacteristicNotify(device.getId(), BleUuids.serviceUuid, BleUuids.characteristicUuid,
                new CharacteristicReadCallbacks.IndicateCallback() {
                    @Override
                    public void onError(int errorCode, String message) {
                        LogUtils.w("enableNotification onError(code = " + errorCode + ", msg = " + message + ")");
                        callback.onError(errorCode, message);
                    }

                    @Override
                    public void onComplete(boolean completed) {
                        LogUtils.w("enableNotification onComplete: " + completed);
                        callback.onComplete(completed);
                    }

                    @Override
                    public void onStart() {
                        callback.onStart();
                    }
                }, notify);
    }

    /**
     * Disables notification on the device's data characteristic.
     */
    public void disableNotification(Callback callback) {
        disableNotification(callback, true);
    }

    /**
     * Disables notification on the device's data characteristic.
     */
    public void disableNotification(final Callback callback, final boolean notify) {
        connectionManager.readCharacteristic(device.getId(), BleUuids.serviceUuid, BleUuids.characteristicUuid,
                new CharacteristicReadCallbacks.IndicateCallback() {
                    @Override
                    public void onError(int errorCode, String message) {
                        LogUtils.w("disableNotification onError(code = " + errorCode + ", msg = " + message + ")");
                        callback.onError(errorCode, message);
                    }

                    @Override
                    public void onComplete(boolean completed) {
                        LogUtils.w("disableNotification onComplete(null)");
                        // The caller receives null as the result whatever the completed flag says.
                        callback.onComplete(null);
                    }

                    @Override
                    public void onStart() {
                        callback.onStart();
                    }
                }, notify);
    }

    /**
     * Used for non-VV310 devices after patch status. Success calls setEnabled(false). On failure,
     * the patch status's baseLineAlgoOpen decides, defaulting to true when absent. Either way time
     * sync follows, so a failed baseline does not stop the connection.
     */
    private void sendBaseline(final PatchStatusInfo patchStatus, final BluetoothConnectListener listener) {
        CommandRequest request = new CommandRequest.Builder().setType(2003).build();
        RealCommand command = commandFactory.createCommand(this.device, request, new Callback() {
            @Override
            public void onComplete(Map<String, Object> result) {
                controller.setEnabled(false);
                syncTimeNow(listener);
            }

            @Override
            public void onError(int code, String message) {
                boolean enabled = true;
                Boolean baseLineAlgoOpen = patchStatus.baseLineAlgoOpen;
                if (baseLineAlgoOpen != null) {
                    enabled = baseLineAlgoOpen;
                }
                controller.setEnabled(enabled);
                syncTimeNow(listener);
            }

            @Override
            public void onStart() {
                CallbackDefaults.onStartDefault(this);
            }

            @Override
            public void onCancel() {
                CallbackDefaults.onCancelDefault(this);
            }
        });
        VitalClient.getInstance().execute(command);
    }

    private void replaceDeviceRecord(Device device) {
        VitalDevice vitalDevice;
        // Every stored device is deleted first, so after the insert this device's record is the
        // only one written.
        DatabaseManager.getInstance().getDeviceDAO().deleteAll();
        vitalDevice = new VitalDevice(device);
        DatabaseManager.getInstance().getDeviceDAO().insert(vitalDevice);
    }

    private void deleteDevice(Device device) {
        VitalDevice vitalDevice;
        vitalDevice = new VitalDevice(device);
        // Removes the record matching a VitalDevice built from the given device.
        DatabaseManager.getInstance().getDeviceDAO().delete(vitalDevice);
    }

    private void loadPatchStatus(final BluetoothConnectListener listener) {
        // Sixth step. The reply is expected to hold a PatchStatusInfo under "data".
        CommandRequest request = new CommandRequest.Builder().setType(1017).build();
        RealCommand command = commandFactory.createCommand(device, request, new Callback() {
            @Override
            public void onError(int code, String message) {
                unbindDevice();
                if (listener != null) {
                    listener.onError(device, code, message);
                }
            }

            @Override
            public void onStart() {
                CallbackDefaults.onStartDefault(this);
            }

            @Override
            public void onCancel() {
                CallbackDefaults.onCancelDefault(this);
            }

            @Override
            public void onComplete(Map<String, Object> result) {
                PatchStatusInfo patchStatus = (PatchStatusInfo) result.get("data");
                // For VV310 devices, the controller is enabled from baseLineAlgoOpen (true when
                // absent) and time sync follows directly. Other models send the baseline command
                // first.
                if (device.isVV310()) {
                    boolean enabled = true;
                    Boolean baseLineAlgoOpen = patchStatus.baseLineAlgoOpen;
                    if (baseLineAlgoOpen != null) {
                        enabled = baseLineAlgoOpen;
                    }
                    controller.setEnabled(enabled);
                    startTimeSync(DeviceMaster.this, listener);
                } else {
                    sendBaselineFor(DeviceMaster.this, patchStatus, listener);
                }
            }
        });
        VitalClient.getInstance().execute(command);
    }

    private void sendSetting(int mode) {
        // Only non-VV310 devices get their ECG decoder configured. Lead-off and the post-sync
        // SetupFinisher both pass mode 0.
        if (!device.isVV310()) {
            EcgDecoder250.configure(device, mode, 255, 3000);
        }
    }

    /**
     * Releases the controller, listeners and the connection of this device.
     */
    public void cleanup() {
        // Full teardown for discarding this instance. Besides the per-connection steps, it drops
        // the data listener, stops the dispatcher, cancels any connection attempt and leaves the
        // event bus. Queued commandHandler work is dropped first, so no posted decode runs against
        // a destroyed controller.
        commandHandler.removeCallbacksAndMessages(null);
        connectionManager.clearCharacteristicListeners(device.getId());
        if (controller != null) {
            controller.destroy();
            controller = null;
        }
        clearDataListener();
        dispatcher.stop();
        connectionManager.cancelConnect(device.getId());
        if (EventBusUtils.getDefaultBus().isRegistered(this)) {
            EventBusUtils.unregister2(this);
        }
    }

    /**
     * Third step. Success reports onEnableNotify and moves on to the serial whatever the completed
     * flag is; failure disconnects.
     */
    private void enableNotifyAndLoad(BluetoothConnectListener listener) {
        enableNotification(new CharacteristicReadCallbacks.IndicateCallback() {
            @Override
            public void onError(int errorCode, String message) {
                unbindDevice();
                if (listener != null) {
                    listener.onError(device, errorCode, message);
                }
            }

            @Override
            public void onComplete(boolean completed) {
                if (listener != null) {
                    listener.onEnableNotify(device);
                }
                LogUtils.i("BluetoothConnectListener#onEnableNotify()");
                loadSerialFor(DeviceMaster.this, listener);
            }

            @Override
            public void onStart() {
                IndicateCallbackDefaults.onStartDefault(this);
            }
        });
    }

    // Static accessors used by the connection callbacks
    public static BleManager getConnectionManager(DeviceMaster master) {
        return master.connectionManager;
    }

    public static DeviceCommand getController(DeviceMaster master) {
        return master.controller;
    }

    public static Device getDevice(DeviceMaster master) {
        return master.device;
    }

    public static Handler getCommandHandler(DeviceMaster master) {
        return master.commandHandler;
    }

    public static Handler getCallbackHandler(DeviceMaster master) {
        return master.callbackHandler;
    }

    public static DataReceiveListener getDataListener(DeviceMaster master) {
        return master.dataListener;
    }

    public static SampleDataReceiveListener getSampleListener(DeviceMaster master) {
        return master.sampleListener;
    }

    public static long getSyncTime(DeviceMaster master) {
        return master.syncTime;
    }

    /**
     * Returns the value just stored.
     */
    public static long setSyncTime(DeviceMaster master, long time) {
        master.syncTime = time;
        return master.syncTime;
    }

    public static void updateController(DeviceMaster master) {
        // Has no effect while a controller exists, since createController builds one only when it
        // is null.
        master.createController();
    }

    public static void loadSerialFor(DeviceMaster master, BluetoothConnectListener listener) {
        master.loadSerial(listener);
    }

    public static void deleteDeviceFor(DeviceMaster master, Device device) {
        master.deleteDevice(device);
    }

    public static void loadDeviceInfoFor(DeviceMaster master, BluetoothConnectListener listener) {
        master.loadDeviceInfo(listener);
    }

    public static void loadPatchStatusFor(DeviceMaster master, BluetoothConnectListener listener) {
        master.loadPatchStatus(listener);
    }

    public static void enableNotificationFor(DeviceMaster master, BluetoothConnectListener listener) {
        master.enableNotifyAndLoad(listener);
    }

    public static void loadVersionsFor(DeviceMaster master, BluetoothConnectListener listener) {
        master.loadVersions(listener);
    }

    public static void loadSettingsFor(DeviceMaster master, BluetoothConnectListener listener) {
        master.loadSettings(listener);
    }

    public static void startTimeSync(DeviceMaster master, BluetoothConnectListener listener) {
        master.syncTimeNow(listener);
    }

    public static void sendBaselineFor(DeviceMaster master, PatchStatusInfo patchStatus, BluetoothConnectListener listener) {
        master.sendBaseline(patchStatus, listener);
    }

    public static void sendSetting(DeviceMaster master, int mode) {
        master.sendSetting(mode);
    }

    public static void replaceDevice(DeviceMaster master, Device device) {
        master.replaceDeviceRecord(device);
    }

    public static void postProfileEvent(Device device, Person person) {
        ProfileEvent event = new ProfileEvent();
        event.device = device;
        event.person = person;
        // Every registered DeviceMaster receives the event, and the one whose device equals the
        // given device stores the person.
        EventBusUtils.getDefaultBus().post(event);
    }

    public static void cleanupFor(DeviceMaster master, String mac) {
        // Runs the per-connection cleanup, not the full public cleanup().
        master.cleanup(mac);
    }
}
