/*
 * Keeps a database list of remembered devices and runs a repeating reconnect check on its own
 * HandlerThread. Inserts, deletes, clears and resume rounds all arrive as messages and run through
 * handleMessage on that thread. A round looks at the first stored device and waits if an OTA is in
 * progress or the listener's onResume returns true. A connected device is probed if its data has
 * gone stale; a device that is not connected is scanned for and then connected. The round's
 * callbacks post the next MSG_RESUME, so the loop runs until stop drops the queue. EventBus
 * handlers keep two maps, one of last-data times and one of OTA state. start must run before any
 * method that touches handler, and setResumeStrategy before any round.
 */
package connect.monitor;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.sdk.core.CallbackDefaults;
import app.ble.connect.event.CharacteristicChangedEvent;
import app.ble.connect.event.OtaEvent;
import app.sdk.common.ble.scanner.BleScanner;
import app.protocol.codec.EventBusUtils;
import ble.manager.BluetoothConnectListenerDefaults;

import no.nordicsemi.android.support.v18.scanner.ScanResult;
import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.base.connect.ConnectResumeStrategy;
import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.common.ble.scan.BleScanListener;
import com.brirotro.sdk.common.ble.scan.ScanOptions;
import org.greenrobot.eventbus.Subscribe;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.repository.local.database.DatabaseManager;
import com.brirotro.sdk.repository.local.database.VitalDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleConnectMaster implements ConnectManager, Handler.Callback {

    public static final String TAG = "ConnectMonitor";
    /**
     * Message codes handled by handleMessage; MSG_RESUME drives the reconnect loop, the other
     * three carry database work.
     */
    public static final int MSG_RESUME = 1;
    public static final int MSG_INSERT = 2;
    public static final int MSG_DELETE = 3;
    public static final int MSG_CLEAR = 4;

    public static final String KEY_DEVICE = "device";
    public static final String KEY_TIME = "time";
    /**
     * Fixed back-off used after scan, command or connect errors and after an OTA ends, as opposed
     * to the strategy's retry gap.
     */
    public static final int RETRY_DELAY_MS = 5000;

    public final Context context;
    public DatabaseManager databaseManager;
    public BleScanner scanner;
    public ConnectResumeStrategy resumeStrategy;
    public BleConnectOptions connectOptions;

    public HandlerThread handlerThread;
    public Handler handler;
    /**
     * Volatile because start/stop and listDevices may be called from threads other than the
     * handler thread.
     */
    public volatile boolean started;
    public BluetoothConnectListener connectListener;
    /**
     * Maps an address to the wall-clock millis of its last characteristic change; isDataTimedOut
     * treats a missing entry as stale.
     */
    public Map<String, Long> lastDataTimes;
    /**
     * Holds an entry only while an OTA is in progress: OTA_START events are stored, and any other
     * state removes the address.
     */
    public Map<String, OtaEvent> otaStates;

    /**
     * The handler and its thread are not created here but in start, so messages cannot be posted
     * until start has run.
     */
    public BleConnectMaster(Context context, DatabaseManager databaseManager) {
        this.context = context;
        this.databaseManager = databaseManager;
        scanner = new BleScanner(context);
        otaStates = new HashMap<>();
        lastDataTimes = new HashMap<>();
    }

    /**
     * Scans with default options for a device equal to resume. A match stops the scan and is
     * captured; onStop then connects to the captured device, or retries after RETRY_DELAY_MS if
     * nothing matched.
     */
    private void scanForDevice(Device resume) {
        ScanOptions scanOptions = new ScanOptions.Builder().build();
        scanner.startScan(scanOptions, new BleScanListener() {
            // Null until onScanResult finds a match, which is how onStop tells a found device from
            // a scan that ended empty.
            public Device device;

            @Override
            public void onStart() {
                com.brirotro.sdk.common.utils.log.LogUtils.d(TAG, "startResumeConnect: onStart, device:" + resume.getName(), new Object[0]);
                if (connectListener != null) {
                    connectListener.onStartScan();
                }
            }

            @Override
            public void onStop() {
                if (device != null) {
                    VitalClient.getInstance().connect(device, resumeStrategy.getOptions(), connectListener);
                    // The next round, after the retry gap, checks whether this connect attempt
                    // succeeded.
                    handler.sendEmptyMessageDelayed(MSG_RESUME, resumeStrategy.getRetryGapTime());
                } else {
                    LogUtils.e("scan info: can not scan device " + resume);
                    handler.sendEmptyMessageDelayed(MSG_RESUME, RETRY_DELAY_MS);
                }
                if (connectListener != null) {
                    connectListener.onStopScan();
                }
            }

            @Override
            public void onScanResult(ScanResult result) {
                BluetoothDevice bluetoothDevice = result.getDevice();
                Device scanDevice = new Device(bluetoothDevice);
                // Matching relies on Device.equals between the stored device and one built from
                // the scan result.
                if (resume.equals(scanDevice)) {
                    device = scanDevice;
                    scanner.stopScan();
                }
            }

            @Override
            public void onError(int code, String msg) {
                // An error schedules a retry and stops the scan, so it doesn't keep running into
                // the next round.
                handler.sendEmptyMessageDelayed(MSG_RESUME, RETRY_DELAY_MS);
                scanner.stopScan();
                LogUtils.e("scan error: code = " + code + ", msg = " + msg);
                if (connectListener != null) {
                    connectListener.onStopScan();
                }
            }
        });
    }

    @Override
    public void clear() {
        // Posted rather than run directly so that deleteAll stays ordered with earlier inserts and
        // deletes on the handler thread.
        Message message = Message.obtain();
        message.what = MSG_CLEAR;
        handler.sendMessage(message);
    }

    @Override
    public boolean handleMessage(Message msg) {
        Object obj = msg.obj;
        Device device = null;
        if (obj instanceof Device) {
            device = (Device) obj;
        }
        switch (msg.what) {
            case MSG_RESUME:
                resumeConnect();
                break;
            case MSG_INSERT:
                databaseManager.getDeviceDAO().insert(new VitalDevice(device));
                break;
            case MSG_DELETE:
                databaseManager.getDeviceDAO().delete(new VitalDevice(device));
                break;
            case MSG_CLEAR:
                databaseManager.getDeviceDAO().deleteAll();
                break;
        }
        return false;
    }

    @Subscribe
    public void onCharacteristicChange(CharacteristicChangedEvent event) {
        // The timestamp is compared against getDataReceiveTimeOut in isDataTimedOut to decide
        // whether a connected device has gone quiet.
        long time = System.currentTimeMillis();
        lastDataTimes.put(event.device.getAddress(), time);
    }

    @Subscribe
    public void onOTAEvent(OtaEvent event) {
        LogUtils.d(TAG, event.toString(), new Object[0]);
        String state = event.state;
        // The comparison ignores case. Any state other than OTA_START counts as the OTA having
        // ended.
        if (state.equalsIgnoreCase("OTA_START")) {
            otaStates.put(event.address, event);
        } else {
            otaStates.remove(event.address);
            // Any pending round is replaced, so only one resume loop stays queued, and
            // reconnecting resumes RETRY_DELAY_MS after the OTA ends.
            handler.removeMessages(MSG_RESUME);
            handler.sendEmptyMessageDelayed(MSG_RESUME, RETRY_DELAY_MS);
        }
    }

    @Override
    public void start() {
        LogUtils.d(TAG, "start init: started = " + started, new Object[0]);
        // The guard stops repeated calls from registering twice or leaking extra threads. started
        // is set only after the handler exists.
        if (!started) {
            EventBusUtils.register2(this);
            handlerThread = new HandlerThread("ConnectCache");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper(), this);
            started = true;
        }
    }

    @Override
    public void stop() {
        LogUtils.d(TAG, "stop: started = " + started, new Object[0]);
        if (started) {
            EventBusUtils.unregister2(this);
            // All pending messages are dropped, including the resume loop and any queued database
            // writes, before the looper quits. A later start builds a fresh thread.
            handler.removeCallbacksAndMessages(null);
            handlerThread.getLooper().quit();
            started = false;
        }
    }

    public void setConnectListener(BluetoothConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    /**
     * resumeConnect and the callbacks read resumeStrategy without a null check, so this must be
     * set before the first MSG_RESUME is handled.
     */
    public void setResumeStrategy(ConnectResumeStrategy resumeStrategy) {
        this.resumeStrategy = resumeStrategy;
        this.connectOptions = resumeStrategy.getOptions();
    }

    /**
     * Disconnects in order to force a clean reconnect. Only onDisconnected and onError act: the
     * first rescans for the same device, the second retries after RETRY_DELAY_MS. The other
     * callbacks use the defaults.
     */
    private void disconnectDevice(Device device) {
        VitalClient.getInstance().disconnect(device, new BluetoothConnectListener() {
            @Override
            public void onStart(Device device) {
                BluetoothConnectListenerDefaults.onStart(this, device);
            }

            @Override
            public void onConnected(Device device) {
                BluetoothConnectListenerDefaults.onConnected(this, device);
            }

            @Override
            public void onServiceReady(Device device) {
                BluetoothConnectListenerDefaults.onServiceReady(this, device);
            }

            @Override
            public void onEnableNotify(Device device) {
                BluetoothConnectListenerDefaults.onEnableNotify(this, device);
            }

            @Override
            public void onDeviceReady(Device device) {
                BluetoothConnectListenerDefaults.onDeviceReady(this, device);
            }

            @Override
            public void onRetryConnect(String s, int i, int i1, long l) {
                BluetoothConnectListenerDefaults.onRetryConnect(this, s, i, i1, l);
            }

            @Override
            public boolean onResume(Device device) {
                return BluetoothConnectListenerDefaults.onResume(this, device);
            }

            @Override
            public void onStartScan() {
                BluetoothConnectListenerDefaults.onStartScan(this);
            }

            @Override
            public void onStopScan() {
                BluetoothConnectListenerDefaults.onStopScan(this);
            }

            @Override
            public void onDisconnected(Device device, boolean b) {
                scanForDevice(device);
            }

            @Override
            public void onError(Device device, int i, String s) {
                handler.sendEmptyMessageDelayed(MSG_RESUME, RETRY_DELAY_MS);
            }
        });
    }

    /**
     * Probes a connected device that has sent no recent data. A completed command counts as a live
     * link, and the next round follows after the retry gap.
     */
    private void queryDeviceStatus(Device device1) {
        CommandRequest request = new CommandRequest.Builder()
                .setType(2002)
                .build();
        VitalClient.getInstance().execute(device1, request, new Callback() {
            @Override
            public void onStart() {
                CallbackDefaults.onStartDefault(this);
            }

            @Override
            public void onComplete(Map<String, Object> result) {
                handler.sendEmptyMessageDelayed(MSG_RESUME, resumeStrategy.getRetryGapTime());
            }

            @Override
            public void onError(int code, String message) {
                // error 3202: disconnect first, then scan and reconnect
                if (code == 3202) {
                    disconnectDevice(device1);
                } else {
                    handler.sendEmptyMessageDelayed(MSG_RESUME, RETRY_DELAY_MS);
                }
            }

            @Override
            public void onCancel() {
                CallbackDefaults.onCancelDefault(this);
            }
        });
    }

    /**
     * Because onOTAEvent stores only OTA_START events, any entry found here normally returns true.
     */
    private boolean isOtaRunning(String deviceId) {
        OtaEvent event = otaStates.get(deviceId);
        if (event == null) {
            return false;
        }
        return event.state.equalsIgnoreCase("OTA_START");
    }

    @Override
    public void removeDevice(Device device) {
        // Database writes go through the handler thread, and obj carries the device to
        // handleMessage.
        Message obtain = Message.obtain();
        obtain.what = MSG_DELETE;
        obtain.obj = device;
        handler.sendMessage(obtain);
    }

    @Override
    public void addDevice(Device device) {
        Message obtain = Message.obtain();
        obtain.what = MSG_INSERT;
        obtain.obj = device;
        handler.sendMessage(obtain);
    }

    @Override
    public List<Device> listDevices(long resumeDelay) {
        if (!started) {
            LogUtils.e(TAG, "thread not started...", new Object[0]);
            return new ArrayList<>();
        }
        List<VitalDevice> devices = databaseManager.getDeviceDAO().queryAll();
        // One resume loop: a pending round is replaced, not joined by a second one.
        handler.removeMessages(MSG_RESUME);
        if (devices != null && !devices.isEmpty()) {
            // devices stored: resume check after the given delay
            handler.sendEmptyMessageDelayed(MSG_RESUME, resumeDelay);
        } else {
            // nothing stored: resume check after the retry gap
            handler.sendEmptyMessageDelayed(MSG_RESUME, resumeStrategy.getRetryGapTime());
        }
        return toDevices(devices);
    }

    private void resumeConnect() {
        List<VitalDevice> vitalDevices = databaseManager.getDeviceDAO().queryAll();
        if (vitalDevices == null || vitalDevices.isEmpty()) {
            LogUtils.d(TAG, "no device need resume connect", new Object[0]);
            handler.sendEmptyMessageDelayed(MSG_RESUME, resumeStrategy.getRetryGapTime());
            return;
        }
        // only the first stored device is resumed
        VitalDevice vitalDevice = vitalDevices.get(0);
        Device device = new Device(vitalDevice);
        if (isOtaRunning(device.getId())) {
            LogUtils.d(TAG, "device: " + device.getName() + " is doing OTA ...", new Object[0]);
            // if ota running, just wait...
            handler.sendEmptyMessageDelayed(MSG_RESUME, resumeStrategy.getRetryGapTime());
            return;
        }
        // the listener may skip this resume round by returning true
        if (connectListener != null && connectListener.onResume(device)) {
            LogUtils.d(TAG, "onResume retrun true", new Object[0]);
            handler.sendEmptyMessageDelayed(MSG_RESUME, resumeStrategy.getRetryGapTime());
            return;
        }
        // For a connected device, only stale data triggers a status query; fresh data just waits
        // for the next round.
        boolean connected = VitalClient.getInstance().isConnected(device);
        if (connected) {
            // The lookup uses the device id, while onCharacteristicChange stores entries by
            // address.
            Long aLong = lastDataTimes.get(device.getId());
            boolean timeOut = isDataTimedOut(aLong);
            if (timeOut) {
                LogUtils.d(TAG, device.getName() + " connected, but no any data update else, data time out.", new Object[0]);
                queryDeviceStatus(device);
            } else {
                handler.sendEmptyMessageDelayed(MSG_RESUME, resumeStrategy.getRetryGapTime());
            }
        } else {
            LogUtils.d(TAG, device.getName() + " , not connected, should resume connect.", new Object[0]);
            scanForDevice(device);
        }
    }

    /**
     * A device is stale when no data was ever recorded, or when the elapsed time exceeds the
     * timeout. For example, with a 30000 ms timeout, data last seen 40000 ms ago gives 40000 >
     * 30000, so it is timed out.
     */
    private boolean isDataTimedOut(Long aLong) {
        return aLong == null || System.currentTimeMillis() - aLong > resumeStrategy.getDataReceiveTimeOut();
    }

    /**
     * Wraps each stored record in a Device. A null or empty input gives a new empty list rather
     * than null.
     */
    private List<Device> toDevices(List<VitalDevice> devices) {
        List<Device> results = new ArrayList<>();
        if (devices == null || devices.isEmpty()) {
            return results;
        }
        for (int i = 0; i < devices.size(); i++) {
            results.add(new Device(devices.get(i)));
        }
        return results;
    }
}
