/*
 * Drives a firmware update of a Device through the Nordic DFU library. The caller sets the device,
 * the firmware zip as a Uri and/or File, and listeners, then calls startOTA. That registers
 * progressListener for the DFU address (the device MAC plus one) and sends command type 1007 to
 * the device. Once the command completes, the manager subscribes to the event bus. When the device
 * then reports a disconnect, it scans for the DFU address for up to 10 seconds and, on a match,
 * starts DfuService with the zip. DfuProgressHandler turns library events into calls on
 * listenerDispatcher, which posts them to every registered OTAListener.
 */
package com.brirotro.sdk.ble.ota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;

import app.ble.connect.event.BluetoothStateEvent;
import app.sdk.core.common.ble.connect.event.OtaStatusEvent;
import app.protocol.codec.EventBusUtils;
import app.sdk.core.common.ble.listener.ListenerRegistry;
import app.ble.event.ConnectEvent;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.ble.dfu.DfuService;
import com.brirotro.sdk.common.ble.exception.BleCode;
import org.greenrobot.eventbus.Subscribe;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.model.Device;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class OTAManager implements Handler.Callback {
    public static final String TAG = "OTAManager";
    public static final int SCAN_TIMEOUT_MSG = 1024;
    /** Reported when the scan does not find the device under its DFU address in time. */
    public static final int SCAN_TIMEOUT_ERROR = 3010;

    public Uri uri;
    public String deviceId;
    public String dfuAddress;
    public File file;
    public Device device;
    /**
     * Chooses in startDfu between a foreground DFU service with its notification and a background
     * one with the notification disabled.
     */
    public boolean notification;
    public OTAListenerDispatcher listenerDispatcher;
    /**
     * Starts true, so a stopScan before any scan still asks the scanner to stop scanCallback;
     * startScan sets it again once a scan has started.
     */
    public boolean scanning = true;

    public OTAManager() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Lets the DFU library post its notifications on Android O and later, where a channel
            // is required.
            DfuServiceInitiator.createDfuNotificationChannel(VitalClient.getInstance().getAppContext());
        }
        listenerDispatcher = new OTAListenerDispatcher();
    }

    /**
     * Registered per run in startOTA for the DFU address. It is unregistered on completion, abort,
     * library error, command error, scan start failure, scan timeout and Bluetooth turning off.
     */
    public DfuProgressHandler progressListener = new DfuProgressHandler();
    // starts the DFU once the device shows up under its DFU address
    public ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> scanResults) {
            if (scanResults == null || scanResults.isEmpty()) {
                return;
            }
            for (ScanResult scanResult : scanResults) {
                if (scanResult.getDevice().getAddress().equalsIgnoreCase(dfuAddress)) {
                    // Cancels the pending 10 s timeout before the DFU starts, so no timeout error
                    // follows a successful find.
                    handler.removeCallbacksAndMessages(null);
                    stopScan();
                    startDfu(dfuAddress, uri, file);
                    // Only the first matching result starts a DFU, and scanning has already been
                    // stopped.
                    break;
                }
            }
        }
    };
    /**
     * Runs on the main looper and carries both the scan timeout message and the delayed scan
     * start; removeCallbacksAndMessages(null) clears all of them at once.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), this);

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Timeout after 10 s without seeing the DFU address: scanning stops, no DFU starts and
            // the listeners get an error.
            case SCAN_TIMEOUT_MSG:
                stopScan();
                DfuServiceListenerHelper.unregisterProgressListener(VitalClient.getInstance().getAppContext(), progressListener);
                listenerDispatcher.onError(device, SCAN_TIMEOUT_ERROR, "DFU device not found");
                break;
        }
        return false;
    }

    /**
     * Fans each OTA event out to the registered listeners, posting each call as its own Runnable
     * through handler rather than calling it inline. The terminal events cancel, error and
     * complete clear the registry after posting. The queued Runnables already hold their listener,
     * so they still run, but the next run needs its listeners registered again.
     */
    public static class OTAListenerDispatcher extends ListenerRegistry<OTAListener> implements OTAListener {

        @Override
        public void onProgressChanged(final Device device, final int percent) {
            for (final OTAListener mListener : listeners) {
                if (mListener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onProgressChanged(device, percent);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onCancel(final Device device) {
            LogUtils.d(TAG, "OTA onCancel");
            // The event-bus post, keyed by the device id, happens before the loop, so a subscriber
            // sees OTA_CANCEL even when no listener is registered; onStart, onError and onComplete
            // do the same with their own status strings.
            EventBusUtils.getDefaultBus().post(new OtaStatusEvent(device.getId(), "OTA_CANCEL"));
            for (final OTAListener mListener : listeners) {
                if (mListener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onCancel(device);
                            }
                        }
                    });
                }
            }
            clear();
        }

        @Override
        public void onStart(final Device device) {
            LogUtils.d(TAG, "OTA onStart");
            EventBusUtils.getDefaultBus().post(new OtaStatusEvent(device.getId(), "OTA_START"));
            for (final OTAListener mListener : listeners) {
                if (mListener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onStart(device);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onError(final Device device, final int errorCode, final String error) {
            LogUtils.d(TAG, "OTA onError");
            EventBusUtils.getDefaultBus().post(new OtaStatusEvent(device.getId(), "OTA_ERROR"));
            for (final OTAListener mListener : listeners) {
                if (mListener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onError(device, errorCode, error);
                            }
                        }
                    });
                }
            }
            clear();
        }

        @Override
        public void onComplete(final Device device) {
            LogUtils.d(TAG, "OTA onComplete");
            EventBusUtils.getDefaultBus().post(new OtaStatusEvent(device.getId(), "OTA_COMPLETE"));
            for (final OTAListener mListener : listeners) {
                if (mListener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onComplete(device);
                            }
                        }
                    });
                }
            }
            clear();
        }

        /**
         * onDfuStart and onProgressChanged post no OtaStatusEvent and leave the listeners
         * registered.
         */
        @Override
        public void onDfuStart(final Device device) {
            for (final OTAListener mListener : listeners) {
                if (mListener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onDfuStart(device);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Only delivered while registered: from command completion until a disconnect, stopScan, or a
     * DFU abort or error unregisters it. Bluetooth going off in that window reports
     * BLUETOOTH_NOT_ENABLED to the listeners and clears them.
     */
    @Subscribe
    public void onBluetoothStateChange(BluetoothStateEvent event) {
        switch (event.state) {
            case BluetoothAdapter.STATE_OFF:
            case BluetoothAdapter.STATE_TURNING_OFF:
                DfuServiceListenerHelper.unregisterProgressListener(VitalClient.getInstance().getAppContext(), progressListener);
                listenerDispatcher.onError(device, BleCode.BLUETOOTH_NOT_ENABLED, "bluetooth not enable");
                break;
        }
    }

    @Subscribe
    public void onConnectStateChange(ConnectEvent event) {
        if (event == null) {
            return;
        }
        BluetoothDevice bluetoothDevice = event.device;
        // The stored device id is compared with the event's Bluetooth address ignoring case, so
        // this only matches when the id is the MAC address; events for other devices are ignored.
        if (!bluetoothDevice.getAddress().equalsIgnoreCase(device.getId())) {
            return;
        }
        if ("ON_DISCONNECTED".equalsIgnoreCase(event.state)) {
            // Unregistering first keeps a second disconnect event from scheduling another scan;
            // the scan then starts 200 ms later on the main looper.
            EventBusUtils.unregister2(this);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startScan();
                }
            }, 200);
        }
    }

    private void registerEventBus() {
        EventBusUtils.register2(this);
    }

    private void unregisterEventBus() {
        EventBusUtils.unregister2(this);
    }

    public OTAManager setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    public OTAManager setFile(File file) {
        this.file = file;
        return this;
    }

    /**
     * Must be called before startOTA with a non-null device. It stores the device and derives the
     * DFU address, so for example 00:11:22:33:44:5F gives 00:11:22:33:44:60.
     */
    public OTAManager setDevice(Device device) {
        this.device = device;
        this.deviceId = device.getId();
        this.dfuAddress = getNextMacAddress(deviceId);
        return this;
    }

    public OTAManager setNofication(boolean noficiation) {
        this.notification = noficiation;
        return this;
    }

    @Deprecated
    public OTAManager setListener(OTAListener listener) {
        return registCallback(listener);
    }

    public OTAManager registCallback(OTAListener listener) {
        this.listenerDispatcher.addListener(listener);
        return this;
    }

    public OTAManager unregistCallback(OTAListener listener) {
        this.listenerDispatcher.removeListener(listener);
        return this;
    }

    public OTAManager unregistCallbackAll() {
        this.listenerDispatcher.clear();
        return this;
    }

    /**
     * The progress listener is registered before the command is sent, so no DFU progress event can
     * arrive before it exists. It listens on the DFU address, where the DFU runs.
     */
    public void startOTA() {
        DfuServiceListenerHelper.registerProgressListener(VitalClient.getInstance().getAppContext(), progressListener,
                dfuAddress);
        // Requires setDevice first; the zip from setUri or setFile is read only later, when the
        // scan finds the DFU address.
        sendDfuCommand();
    }

    private void sendDfuCommand() {
        // Command type 1007 goes to the device. Its completion does not start the DFU by itself;
        // it only subscribes to the event bus so the manager can wait for the device to
        // disconnect.
        CommandRequest commandRequest = (new CommandRequest.Builder()).setType(1007).build();
        VitalClient.getInstance().execute(device, commandRequest, new Callback() {
            @Override
            public void onStart() {
                listenerDispatcher.onStart(device);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                DfuServiceListenerHelper.unregisterProgressListener(VitalClient.getInstance().getAppContext(), progressListener);
                listenerDispatcher.onError(device, errorCode, errorMsg);
            }

            @Override
            public void onComplete(Map<String, Object> result) {
                registerEventBus();
            }

            @Override
            public void onCancel() {
                // Cancellation of the command falls back to the interface default and reports
                // nothing to the OTA listeners.
                Callback.super.onCancel();
            }
        });
    }

    private void startScan() {
        /*first stop current scan*/
        stopScan();
        BluetoothLeScannerCompat bluetoothScanner = BluetoothLeScannerCompat.getScanner();
        // With a 200 ms report delay and hardware batching turned off, the library batches results
        // itself and hands them to onBatchScanResults.
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(200L)
                .setUseHardwareBatchingIfSupported(false)
                .build();
        // The single filter has no criteria and so matches any device; the DFU address is checked
        // in scanCallback instead.
        List<ScanFilter> scanFilters = new ArrayList();
        /*filters*/
        ScanFilter scanFilter = new ScanFilter.Builder()
                .setServiceUuid((ParcelUuid) null).build();
        scanFilters.add(scanFilter);
        try {
            bluetoothScanner.startScan(scanFilters, scanSettings, scanCallback);
        } catch (Exception e) {
            // A failure to start the scan ends the OTA with code 3001 and the exception message,
            // and no timeout is armed.
            LogUtils.e(e);
            DfuServiceListenerHelper.unregisterProgressListener(VitalClient.getInstance().getAppContext(), progressListener);
            listenerDispatcher.onError(device, 3001, "Scan on Error: " + e.getMessage());
            return;
        }
        scanning = true;
        // Clearing the handler before arming the 10 s timeout drops any earlier timeout, so a
        // restarted scan gets the full 10 s.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessageDelayed(SCAN_TIMEOUT_MSG, 10 * 1000);
    }

    private void stopScan() {
        unregisterEventBus();
        if (scanning) {
            BluetoothLeScannerCompat bleScanner = BluetoothLeScannerCompat.getScanner();
            bleScanner.stopScan(scanCallback);
            scanning = false;
        }
    }

    private void startDfu(String dfuAddress, Uri zipFileUri, File zipFile) {
        // Packet receipt notifications, one per 12 packets, are enabled only below Android M; from
        // M on they stay off.
        DfuServiceInitiator initiator = (new DfuServiceInitiator(dfuAddress)).setDeviceName("VVL_OTA")
                .setKeepBond(false)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                .setPacketsReceiptNotificationsValue(12)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        // setZip gets both the Uri and the file path, and the path is null when no File was set.
        initiator.setZip(zipFileUri, zipFile == null ? null : zipFile.getAbsolutePath());

        if (notification) {
            initiator.setForeground(true);
            initiator.setDisableNotification(false);
        }
        else {
            initiator.setForeground(false);
            initiator.setDisableNotification(true);
        }
        initiator.start(VitalClient.getInstance().getAppContext(), DfuService.class);
    }

    /**
     * Adds one to the 48-bit value of a colon-separated MAC and formats it back in upper case,
     * with the carry running across bytes: C0:11:22:33:44:FF gives C0:11:22:33:45:00. Null or
     * empty input returns null, and text that is not hexadecimal once the colons are removed makes
     * Long.valueOf throw NumberFormatException.
     */
    public static String getNextMacAddress(String originalMac) {
        if (TextUtils.isEmpty(originalMac)) {
            return null;
        }
        originalMac = originalMac.replace(":", "");
        long value = Long.valueOf(originalMac, 16);
        value = value + 1;
        String newMac = String.format("%012x", value);
        // The value is zero-padded to 12 hex digits, so a MAC with leading zero digits, such as
        // "00:11:22:33:44:55", keeps them.
        if (newMac.length() < 12) {
            return null;
        }
        newMac = newMac.toUpperCase();
        return String.format("%s:%s:%s:%s:%s:%s",
                newMac.substring(0, 2),
                newMac.substring(2, 4),
                newMac.substring(4, 6),
                newMac.substring(6, 8),
                newMac.substring(8, 10),
                newMac.substring(10, 12));
    }

    /**
     * Forwards DFU library events for the registered address to listenerDispatcher, always naming
     * the stored device rather than the reported address.
     */
    public class DfuProgressHandler extends DfuProgressListenerAdapter {
        @Override
        public void onDfuCompleted(String deviceAddress) {
            DfuServiceListenerHelper.unregisterProgressListener(VitalClient.getInstance().getAppContext(), progressListener);
            listenerDispatcher.onComplete(device);
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            listenerDispatcher.onDfuStart(device);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            DfuServiceListenerHelper.unregisterProgressListener(VitalClient.getInstance().getAppContext(), progressListener);
            unregisterEventBus();
            // An abort reaches the listeners as onCancel, not as an error.
            listenerDispatcher.onCancel(device);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, final String message) {
            DfuServiceListenerHelper.unregisterProgressListener(VitalClient.getInstance().getAppContext(), progressListener);
            unregisterEventBus();
            // Every library error is reported as code 4025 with the library's message; its error
            // number and type are dropped.
            listenerDispatcher.onError(device, 4025, message);
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            super.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal);
            // Only the percentage reaches the listeners; speed and part counts are dropped.
            listenerDispatcher.onProgressChanged(device, percent);
        }
    }
}
