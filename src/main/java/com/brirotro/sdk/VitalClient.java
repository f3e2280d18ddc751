/*
 * Process-wide singleton that fronts the BLE layer. init wires together the application context,
 * the device database, BleManager and a reconnect monitor. Every other call forwards to BleManager
 * or, for commands, builds a RealCommand through commandFactory before sending it. init must run
 * before the calls that use appContext or monitor, and a repeated init only swaps in the new
 * Builder and its resume listener.
 */
package com.brirotro.sdk;

import android.content.Context;

import app.ble.BleManager;
import app.ble.DeviceMaster;
import app.sdk.common.SdkConstants;
import connect.monitor.BleConnectMaster;

import com.brirotro.sdk.base.CommandFactory;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.base.connect.ConnectResumeStrategy;
import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.ble.BluetoothScanListener;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.common.ble.scan.ScanOptions;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.repository.device.UploaderStrategy;
import com.brirotro.sdk.repository.local.database.DatabaseManager;

/**
 * The SDK's public entry. init sets up the BLE stack (app.ble.BleManager and below), the device
 * store and the reconnect monitor; the other calls go to app.ble.BleManager, commands through the
 * patch's command queue.
 */
public class VitalClient {
    /**
     * Gap of 20 s between two resume rounds of the reconnect monitor, passed into the
     * ConnectResumeStrategy in init.
     */
    public static final long RESUME_RETRY_GAP_MS = 20000;
    /**
     * A connected patch may send nothing for 30 s before the monitor queries it.
     */
    public static final long RESUME_DATA_TIMEOUT_MS = 30000;

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile VitalClient instance;

    public Context appContext;
    /**
     * Starts as an empty Builder, so getUploaderStrategy returns null rather than failing before
     * init.
     */
    public Builder builder = new Builder();
    public BleConnectMaster monitor;
    public final CommandFactory commandFactory = new CommandFactory();

    public static VitalClient getInstance() {
        // The first check skips locking once the instance exists. The second check, under the
        // lock, stops two threads that both saw null from creating two clients.
        if (instance == null) {
            synchronized (VitalClient.class) {
                if (instance == null) {
                    instance = new VitalClient();
                }
            }
        }
        return instance;
    }

    /**
     * Options of init: the listener that hears the reconnect monitor's connects, and how received
     * data is kept and uploaded.
     */
    public static class Builder {
        public BluetoothConnectListener connectResumeListener;
        public UploaderStrategy uploaderStrategy;

        public Builder setConnectResumeListener(BluetoothConnectListener listener) {
            this.connectResumeListener = listener;
            return this;
        }

        public Builder setUpoadStrategy(UploaderStrategy strategy) {
            this.uploaderStrategy = strategy;
            return this;
        }
    }

    public void init(Context context) {
        // Passes a fresh Builder, so a later plain init also clears the resume listener and
        // uploader strategy set by an earlier call.
        init(context, new Builder());
    }

    public synchronized void init(Context context, Builder builder) {
        this.builder = builder;
        // appContext doubles as the initialized flag. After the first init only the listener is
        // replaced, and the BLE stack and monitor are not rebuilt.
        if (appContext != null) {
            monitor.setConnectListener(builder.connectResumeListener);
            return;
        }
        // Keeps the application context rather than the caller's, so an activity passed in is not
        // held for the client's lifetime.
        appContext = context.getApplicationContext();
        // The database is set up first because the monitor built below takes
        // DatabaseManager.getInstance().
        DatabaseManager.init(appContext);
        BleManager.getInstance().init(appContext);
        monitor = new BleConnectMaster(appContext, DatabaseManager.getInstance());
        // A resumed connect uses autoConnect with up to 3 attempts of 10 s each, instead of the
        // Builder defaults of 1 attempt and 30 s.
        BleConnectOptions resumeOptions = new BleConnectOptions.Builder()
                .setAutoConnect(true).setConnectRetry(3).setConnectTimeout(10000).build();
        monitor.setResumeStrategy(new ConnectResumeStrategy(resumeOptions, RESUME_RETRY_GAP_MS, RESUME_DATA_TIMEOUT_MS));
        monitor.setConnectListener(builder.connectResumeListener);
        // The monitor is attached to BleManager before startMonitor is called.
        BleManager.getInstance().setMonitor(monitor);
        BleManager.getInstance().startMonitor();
    }

    public Context getAppContext() {
        return appContext;
    }

    public String getVersion() {
        return SdkConstants.VERSION_NAME;
    }

    public UploaderStrategy getUploaderStrategy() {
        return builder.uploaderStrategy;
    }

    public void openLog() {
        LogUtils.setEnabled(true);
    }

    public void closeLog() {
        LogUtils.setEnabled(false);
    }

    public void startScan(ScanOptions options, BluetoothScanListener listener) {
        BleManager.getInstance().startScan(options, listener);
    }

    public void stopScan() {
        BleManager.getInstance().stopScan();
    }

    public void connect(Device device, BleConnectOptions options, BluetoothConnectListener listener) {
        BleManager.getInstance().connect(device, options, listener);
    }

    /**
     * Starts a resume round of the monitor now: it scans for the stored patch and connects it.
     */
    public void connectLastDevice() {
        BleManager.getInstance().getDevices();
    }

    public void disconnect(Device device) {
        BleManager.getInstance().disconnect(device);
    }

    public void disconnect(Device device, BluetoothConnectListener listener) {
        BleManager.getInstance().disconnect(device, listener);
    }

    public boolean isConnected(Device device) {
        return BleManager.getInstance().isConnected(device);
    }

    public void registDataReceiver(Device device, DataReceiveListener listener) {
        BleManager.getInstance().registDataReceiver(device, listener);
    }

    public void unregistDataReceiver(Device device) {
        BleManager.getInstance().unregistDataReceiver(device);
    }

    public long getPatchClock(Device device) {
        return BleManager.getInstance().getPatchClock(device);
    }

    /**
     * Builds the command for the request against the connection's own Device (which knows the
     * patch's model and versions) and queues it.
     */
    public void execute(Device device, CommandRequest request, Callback callback) {
        // createCommand reports an unknown type to the callback itself, with code 4024.
        DeviceMaster master = BleManager.getInstance().getConnection(device);
        execute(commandFactory.createCommand(master.getDevice(), request, callback));
    }

    public void execute(RealCommand command) {
        BleManager.getInstance().sendCommand(command);
    }
}
