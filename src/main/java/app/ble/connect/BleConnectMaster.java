/*
 * Drives one GATT connection to a single device address through a numeric status field, retrying
 * failed attempts and fanning results out to callbacks. connect posts connectInternal to
 * callbackHandler, which sets status 1 and, after a delay, closes any old GATT and calls
 * doConnect. The GATT callback onConnectionStateChange then either marks status 2 and schedules
 * MSG_CONNECT_DELAYED, whose handler enqueues a ConnectRequest, or sends the failure to
 * retryOrFail. BleGattProfileManager caches the services and, once ready, status becomes 13.
 * Disconnects, Bluetooth turning off, bond loss, OTA end and ACL broadcasts all funnel into
 * resetConnection, which runs its follow-up task 400 ms later on callbackHandler.
 */
package app.ble.connect;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.ble.connect.event.BluetoothStateEvent;
import app.ble.connect.event.BondStateEvent;
import app.ble.connect.event.CharacteristicChangedEvent;
import app.ble.connect.event.OtaEvent;
import app.ble.connect.event.PairRequestEvent;
import app.ble.util.BleGattUtils;
import app.ble.util.BleLog;
import app.protocol.codec.ByteUtils;
import app.protocol.codec.EventBusUtils;

import ble.request.base.BleConnection;
import ble.request.base.CallbackUtils;
import ble.request.base.GattCallbackRouter;
import ble.request.base.RequestOptions;
import app.ble.connect.request.ConnectRequest;

import ble.gatt.status.BleError;

import com.brirotro.sdk.common.ble.BleRuntimeChecker;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.common.ble.exception.BleCode;
import com.brirotro.sdk.common.ble.model.BleGattProfile;
import org.greenrobot.eventbus.Subscribe;
import com.brirotro.sdk.common.utils.log.LogUtils;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BleConnectMaster extends GattCallbackRouter implements BleConnection, Handler.Callback {
    public static final String TAG = "BleConnectMaster";

    /**
     * Handler message codes: MSG_CONNECT_TIMEOUT becomes a retryOrFail with code 3105,
     * MSG_CONNECT_DELAYED sends the ConnectRequest, and MSG_NOTIFY_STATE forwards a state change
     * whose flag is read from KEY_IS_FORCE.
     */
    public static final int MSG_CONNECT_TIMEOUT = 32;
    public static final int MSG_RESERVED = 33;
    public static final int MSG_CONNECT_DELAYED = 34;
    public static final int MSG_NOTIFY_STATE = 35;

    public String address;
    public BluetoothDevice device;
    public BluetoothGatt gatt;
    /**
     * Fans callbacks out to its registered listeners; connectInternal replaces the whole listener
     * set with the caller's listener on each connect.
     */
    public CallbackBroadcaster callbackBroadcaster;
    // 0 disconnected, 1 connecting, 2 connected, 3 disconnecting, 13 set once the connect request reports ready
    public volatile int status = 0;
    public BleConnectOptions options;
    /**
     * Set only by setListener; handleDisconnected prefers it over the broadcaster when the
     * broadcaster still holds the same object.
     */
    public BleConnectCallback listener;
    /**
     * Counts doConnect attempts since the last success or final failure; doConnect increments it
     * before connecting, and both onConnectionStateChange on success and the give-up path of
     * retryOrFail set it back to 0.
     */
    public int retryCount = 0;
    /**
     * Held by resetConnection so that concurrent resets cannot interleave their cache, close and
     * status steps.
     */
    public final Object lock = new Object();

    public BleGattProfileManager profileManager;

    /**
     * getRemoteDevice throws IllegalArgumentException unless address is a valid upper-case,
     * colon-separated Bluetooth address, so callers must pass it in that form.
     */
    public BleConnectMaster(Context context, String address) {
        super(context, address);
        this.address = address;

        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        callbackBroadcaster = new CallbackBroadcaster();
        // The profile manager reports ConnectRequest progress back here: onReady marks status 13
        // once services are cached, and onError goes through the same retry logic as connection
        // failures.
        profileManager = new BleGattProfileManager(address, new ConnectRequest.Listener() {
            @Override
            public void onReady() {
                setConnectStatus(13);
                callbackBroadcaster.onConnecting(address);
            }

            @Override
            public void onError(int errCode, String msg) {
                retryOrFail(errCode, msg);
            }
            @Override
            public void onStart() {
                CallbackUtils.notifyStart(this);
            }
        });
        // ACL broadcasts are needed because onConnectionStateChange defers the first disconnect
        // seen outside connecting (see tryingToDisconnect) until ACL_DISCONNECTED arrives.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        // aclReceiver is already assigned here because field initializers run right after super()
        // and before the rest of the constructor body.
        context.registerReceiver(aclReceiver, filter);
        EventBusUtils.register2(this);
    }

    /**
     * Only ACL_DISCONNECTED changes state: it clears tryingToDisconnect first, since otherwise
     * later GATT callbacks stay ignored, then runs handleDisconnected(false), which notifies
     * listeners.
     */
    public BroadcastReceiver aclReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice aclDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (aclDevice == null) {
                return;
            }
            // Broadcasts arrive for every device, so events for other addresses are dropped; the
            // address comparison ignores case.
            if (!aclDevice.getAddress().equalsIgnoreCase(device.getAddress())) {
                return;
            }
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                LogUtils.d("AccessoryController", "ACL Connected Device: " + aclDevice.getName());
            }
            if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(intent.getAction())) {
                LogUtils.d("AccessoryController", "ACL Disconnect Request Device: " + aclDevice.getName());
            }
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                LogUtils.d("AccessoryController", "ACL Disconnected Device: " + aclDevice.getName());
                tryingToDisconnect = false;
                handleDisconnected(false);
            }
        }
    };

    @Override
    public void connect(final BleConnectOptions options, final BleConnectCallback listener) {
        // Work is moved onto callbackHandler, so connectInternal and its status checks run there
        // rather than on the caller's thread.
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                connectInternal(options, listener);
            }
        });
    }

    @Override
    public void disconnect() {
        // Setting status 3 before the posted disconnect makes handleDisconnected treat the coming
        // drop as user-initiated, which reports true and skips the auto-reconnect.
        if (status == 0 || status == 3) {
            return;
        }
        setConnectStatus(3);
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (gatt != null) {
                    gatt.disconnect();
                }
            }
        });
    }

    @Override
    public void setListener(BleConnectCallback listener) {
        // onConnected is invoked on the given listener before the status checks, so it is reached
        // even when the call then fails with 3206.
        listener.onConnected(address);
        if (status == 0) {
            listener.onFailed(address,
                    3206,
                    "device already disconnected");
            return;
        }
        if (status == 3) {
            listener.onFailed(address,
                    3206,
                    "device is disconnecting");
            return;
        }
        // In the remaining statuses (1, 2 or 13) the listener is stored and the link is torn down
        // as a user disconnect, the same way disconnect() does it.
        this.listener = listener;
        setConnectStatus(3);
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (gatt != null) {
                    gatt.disconnect();
                }
            }
        });
    }

    @Override
    public void release() {
        // Unlike disconnect, release closes the GATT synchronously through resetConnection and
        // reports nothing to listeners, leaving status 0.
        if (status == 0 || status == 3) {
            return;
        }
        resetConnection(true, null);
    }

    @Override
    public boolean isBusy() {
        // Only status 1 counts as busy; the connected status 2 and the ready status 13 both return
        // false.
        return status == 1;
    }

    @Override
    public boolean isConnected() {
        // Asks BleGattUtils with the context and address instead of reading the status field.
        return isDeviceConnected(address);
    }

    /**
     * Removes queued handler messages and unregisters broadcast and bus delivery before the reset;
     * the deferred task reports a forced state change and then nulls callbackBroadcaster, device
     * and gatt, so the instance cannot be connected again afterwards.
     */
    public void destroy() {
        commandHandler.removeCallbacksAndMessages(null);
        context.unregisterReceiver(aclReceiver);
        EventBusUtils.unregister2(BleConnectMaster.this);
        resetConnection(true, new Runnable() {
            @Override
            public void run() {
                callbackBroadcaster.onStateChanged(address, true);
                profileManager.clear();
                options = null;
                callbackBroadcaster = null;
                retryCount = 0;
                device = null;
                gatt = null;
            }
        });
    }

    public BleGattProfile getProfile() {
        return profileManager.getProfile();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public Map<UUID, Map<UUID, BluetoothGattCharacteristic>> getCharacteristics() {
        // Returns the manager's live map, which refreshServiceProfile clears and refills in place,
        // so callers see later refreshes through the same reference.
        return profileManager.getCharacteristics();
    }

    public void setConnectStatus(int status) {
        BleLog.info(String.format("setConnectStatus status = " + status));
        this.status = status;
    }

    public void scheduleConnectTimeout() {
        // Removing first keeps at most one timeout pending; getConnectTimeout falls back to 30000
        // ms when no options were set, and any onConnectionStateChange cancels it.
        commandHandler.removeMessages(MSG_CONNECT_TIMEOUT);
        commandHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, getConnectTimeout());
    }

    public void cancelConnectTimeout() {
        commandHandler.removeMessages(MSG_CONNECT_TIMEOUT);
    }

    public int getConnectStatus() {
        return status;
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID sUuid, UUID cUuid) {
        return profileManager.getCharacteristic(sUuid, cUuid);
    }

    public boolean isDeviceConnected(String address) {
        return BleGattUtils.isDeviceConnected(context, address);
    }

    public int checkRuntime() {
        return BleRuntimeChecker.checkBleRuntime(context);
    }

    private void handleDisconnected(final boolean needRetryConnect) {
        // Read before resetConnection sets status to 0: true means disconnect or setListener had
        // put status at 3, so the drop counts as user-initiated.
        final boolean disconnectFlag = status == 3;
        resetConnection(true, new Runnable() {
            @Override
            public void run() {
                // needRetryConnect is true only on the OTA-finished path, which suppresses the
                // state report but still allows the reconnect below.
                if (!needRetryConnect) {
                    // If the listener stored by setListener is also registered with the
                    // broadcaster, only it is told; otherwise every broadcaster listener is.
                    if (callbackBroadcaster.getListeners().contains(listener)) {
                        if (listener != null) {
                            listener.onStateChanged(address, disconnectFlag);
                        }
                    } else {
                        callbackBroadcaster.onStateChanged(address, disconnectFlag);
                    }
                }
                if (isOta) {
                    LogUtils.d(TAG, "tryToCloseIfReconnect: isOTAing");
                    return;
                }
                // Auto-reconnect happens only for drops the user did not request. Example:
                // options.isAutoConnect() true and status 2 at the drop gives disconnectFlag
                // false, so about 3400 ms after the reset (400 ms delay plus 3000 ms) status
                // becomes 1 and postDelayedTask closes the GATT and calls doConnect.
                if (!disconnectFlag && options.isAutoConnect()) {
                    BleGattUtils.refreshCache(gatt);
                    postDelayedTask(3000, new Runnable() {
                        @Override
                        public void run() {
                            callbackBroadcaster.onConnected(address);
                            setConnectStatus(1);
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        Bundle data = msg.getData();
        switch (msg.what) {
            case MSG_CONNECT_TIMEOUT:
                retryOrFail(3105, "connect time out");
                break;
            case MSG_CONNECT_DELAYED:
                sendConnectRequest();
                break;
            case MSG_NOTIFY_STATE:
                // getBoolean yields false when the message carries no KEY_IS_FORCE entry.
                boolean force = data.getBoolean(KEY_IS_FORCE);
                callbackBroadcaster.onStateChanged(address, force);
                break;
        }
        return false;
    }

    public static final String KEY_IS_FORCE = "KEY_IS_FORCE";


    /**
     * Runs postTask first, then cancels queued requests, closes any previous GATT and starts a new
     * attempt; used for the first connect (300 ms), retries (200 ms) and auto-reconnect (3000 ms).
     */
    private void postDelayedTask(long delay, final Runnable postTask) {
        callbackHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (postTask != null) {
                    postTask.run();
                }
                dispatcher.cancelAll();
                closeGatt();
                doConnect();
            }
        }, delay);
    }

    private long getConnectTimeout() {
        return options != null ? options.getConnectTimeout() : 30000;
    }

    private void retryOrFail(final int code, final String msg) {
        // Retries are considered only while connecting (status 1); a failure in any other status,
        // such as a ConnectRequest error at status 2 or 13, resets and reports onFailed with the
        // original code and message.
        if (status == 1) {
            // Gives up when attempts reached connectRetry, unless connectRetry is -1 (unlimited)
            // or auto-connect is on and a connection already succeeded (pendingConnect false).
            // Example: connectRetry 3 without auto-connect: doConnect raises retryCount to 1, 2,
            // 3, and the third failure gives 3 >= 3, so onFailed reports "over retry count: 3".
            if (retryCount >= options.getConnectRetry() &&
                    options.getConnectRetry() != -1 &&
                    (!options.isAutoConnect() ||
                    pendingConnect)) {
                resetConnection(true, new Runnable() {
                    @Override
                    public void run() {
                        retryCount = 0;
                        callbackBroadcaster.onFailed(address, code, "over retry count: " + options.getConnectRetry());
                    }
                });
            } else {
                // onRetryConnect receives retryCount, the number of attempts already made, and the
                // next attempt starts 200 ms later through postDelayedTask.
                callbackBroadcaster.onRetryConnect(address,
                        options.getConnectRetry(), retryCount,
                        options.getConnectTimeout());
                postDelayedTask(200, null);
            }
        } else {
            resetConnection(true, new Runnable() {
                @Override
                public void run() {
                    callbackBroadcaster.onFailed(address, code, msg);
                }
            });
        }
    }

    /**
     * While isOta is true, doConnect returns after arming its timeout and handleDisconnected stops
     * before reconnecting.
     */
    public volatile boolean isOta = false;
    /**
     * True from connectInternal until the first successful connection, so that with auto-connect
     * on an initial connect still stops at the retry limit.
     */
    public volatile boolean pendingConnect = false;

    @Subscribe
    public void onOTAEvent(OtaEvent otaEvent) {
        LogUtils.d(TAG, otaEvent.toString());
        if (address.equalsIgnoreCase(otaEvent.address)) {
            // Any state other than OTA_START for this address ends OTA mode and runs
            // handleDisconnected(true): reset, no state report, then the usual auto-reconnect
            // check.
            isOta = otaEvent.state.equalsIgnoreCase("OTA_START");
            if (!isOta) {
                handleDisconnected(true);
            }
        }
    }

    private void connectInternal(final BleConnectOptions options,
                                 final BleConnectCallback listener) {
        final int resultCode = checkRuntime();
        // Each connect replaces all earlier listeners with this one, so only the latest caller
        // gets results; a failed runtime check reports its own result as the failure code.
        callbackBroadcaster.clearListeners();
        callbackBroadcaster.addListener(listener);
        callbackBroadcaster.onConnected(address);
        if (resultCode != 0) {
            callbackBroadcaster.onFailed(address, resultCode, "runtime checking not pass, code = " + resultCode);
            return;
        }

        // The busy checks apply only with a non-null listener; with a null listener a connect
        // while connecting or disconnecting goes on and restarts the attempt. Status 13 is not
        // checked, so it also falls through to a fresh connect.
        if (status == 1 && listener != null) {
            callbackBroadcaster.onFailed(address,
                    3106,
                    "pre-connect is on connecting");
            return;
        }

        if (status == 3 && listener != null) {
            callbackBroadcaster.onFailed(address,
                    3106,
                    "pre-connect is on disconnecting");
            return;
        }

        if (status == 2 && listener != null) {
            callbackBroadcaster.onDisconnected(address);
            return;
        }

        // Starting state for a fresh connect: retryOrFail needs options and status 1, and after
        // 300 ms postDelayedTask closes any old GATT before doConnect.
        pendingConnect = true;
        this.options = options;
        setConnectStatus(1);
        postDelayedTask(300, null);
    }

    private void closeGatt() {
        try {
            if (gatt != null) {
                // The cache refresh runs before close because the handle must not be used once
                // closed; exceptions are swallowed so resetConnection still reaches
                // setConnectStatus(0).
                BleGattUtils.refreshCache(gatt);
                gatt.close();
                gatt = null;
            }
        } catch (Exception ignore) {
        }
    }

    private void sendConnectRequest() {
        // setAutoRetry applies to the request itself; the caller's BleConnectOptions are passed in
        // separately through setOptions.
        final RequestOptions options = new RequestOptions.Builder()
                .setAutoRetry(true)
                .build();
        final ConnectRequest request =
                new ConnectRequest(address, options, profileManager);
        request.setOptions(this.options);
        dispatcher.enqueue(request);
    }

    @TargetApi(26)
    public void onPhyUpdate(int txPhy, int rxPhy, int status) {
    }

    @Subscribe
    public void onPairRequest(PairRequestEvent event) {
        if (event.device == null || !address.equalsIgnoreCase(event.device.getAddress())) {
            return;
        }
        // Cancels a pending MSG_CONNECT_DELAYED while pairing for this device is requested;
        // onBondStateChange schedules it again once bonding completes.
        commandHandler.removeMessages(MSG_CONNECT_DELAYED);
    }

    @Subscribe
    public void onBluetoothStateChange(BluetoothStateEvent event) {
        switch (event.state) {
            case BluetoothAdapter.STATE_OFF:
            case BluetoothAdapter.STATE_TURNING_OFF:
                // Bluetooth turning off resets without clearing the pending cache (close false)
                // and fails with BLUETOOTH_NOT_ENABLED; other adapter states are ignored.
                resetConnection(false, new Runnable() {
                    @Override
                    public void run() {
                        callbackBroadcaster.onFailed(address,
                                BleCode.BLUETOOTH_NOT_ENABLED,
                                "bluetooth not enable");
                    }
                });
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onBondStateChange(BondStateEvent event) {
        Intent intent = (Intent) event.getExtra("intent");
        BluetoothDevice state_device =
                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (state_device == null || !address.equalsIgnoreCase(state_device.getAddress())) {
            return;
        }
        switch (state_device.getBondState()) {
            case BluetoothDevice.BOND_BONDING:
                LogUtils.i(TAG, state_device.getName() + " bond_bonding");
                break;
            case BluetoothDevice.BOND_BONDED:
                LogUtils.i(TAG, state_device.getName() + " bond_bonded");
                // getBondState() was just matched as BOND_BONDED, so needDelay is true and the
                // connect request is always sent 1600 ms later.
                boolean needDelay = state_device.getBondState() == BluetoothDevice.BOND_BONDED;
                int delay = needDelay ? 1600 : 500;
                commandHandler.sendEmptyMessageDelayed(MSG_CONNECT_DELAYED, delay);
                break;
            case BluetoothDevice.BOND_NONE:
                LogUtils.i(TAG, state_device.getName() + " bond_none");
                // Bond lost or refused: reset without clearing the pending cache and fail with
                // 3107.
                resetConnection(false, new Runnable() {
                    @Override
                    public void run() {
                        callbackBroadcaster.onFailed(address,
                                3107,
                                "user canceled pair device");
                    }
                });
                break;
        }
    }

    /**
     * Listener contract used through CallbackBroadcaster; the boolean in onStateChanged is true
     * for drops after disconnect, setListener or destroy, and false for the others.
     */
    public interface BleConnectCallback {
        void onStateChanged(String mac, boolean user);

        void onConnecting(String mac);

        void onConnected(String mac);

        void onDisconnected(String mac);

        void onRetryConnect(String mac, int totalCount, int curr, long timeout);

        void onFailed(String mac, int code, String msg);
    }

    /**
     * Synchronous teardown to status 0 under lock; close true also drops any pending cache for the
     * address. postTask runs 400 ms later on callbackHandler, so it sees status 0 and a null gatt.
     */
    private void resetConnection(boolean close, Runnable postTask) {
        synchronized (lock) {
            if (close) {
                if (BleGattUtils.hasPendingCache(address)) {
                    BleGattUtils.clearCache(address);
                }
            }
            dispatcher.cancelAll();
            currentRequest = null;
            closeGatt();
            setConnectStatus(0);
            if (postTask != null) {
                callbackHandler.postDelayed(postTask, 400);
            }
        }
    }

    /**
     * Set when a drop is first seen outside connecting; while true every GATT state callback is
     * ignored until aclReceiver clears it on ACL_DISCONNECTED and handles the drop.
     */
    public volatile boolean tryingToDisconnect = false;

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Any state report ends the pending connect timeout, including failures, which go to
        // retryOrFail directly.
        cancelConnectTimeout();
        BleLog.info(String.format(Locale.US,
                "onConnectionStateChange for %s: status = %d(%s), newState = %d",
                address, status, BleError.getErrorMsg(status), newState));
        if (tryingToDisconnect) {
            LogUtils.d(TAG, "tryToDisconnected nwo is " + tryingToDisconnect);
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS &&
                newState == BluetoothProfile.STATE_CONNECTED) {
            BleGattUtils.refreshCache(gatt);
            // BluetoothGatt.STATE_CONNECTED is 2, the connected status; the profile manager later
            // raises it to 13.
            setConnectStatus(BluetoothGatt.STATE_CONNECTED);
            callbackBroadcaster.onDisconnected(address);
            retryCount = 0;
            pendingConnect = false;
            // Bonded devices get the ConnectRequest after 500 ms and unbonded ones after 1600 ms;
            // a pairing request in between cancels the message and a completed bond sends it
            // again.
            boolean bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
            int delay = bonded ? 500 : 1600;
            commandHandler.sendEmptyMessageDelayed(MSG_CONNECT_DELAYED, delay);
        } else {
            // this.status is the connection status field, while the parameter status is the GATT
            // result code; while connecting, any failure goes to retryOrFail.
            if (this.status == 1) {
                retryOrFail(3106,
                        "can not connect device, status = " + status
                                + ", newState = " + newState);
            } else {
                // A first disconnect outside connecting is only flagged and its handling waits for
                // the ACL broadcast; other non-success states, such as an error while still
                // connected, are handled at once.
                if (newState == BluetoothProfile.STATE_DISCONNECTED &&
                        !tryingToDisconnect) {
                    LogUtils.d(TAG, "tryToDisconnected: from " +
                            tryingToDisconnect + " to " + true);
                    tryingToDisconnect = true;
                } else {
                    handleDisconnected(false);
                }
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // The value array is taken now, inside the GATT callback, because later notifications can
        // overwrite the characteristic's value before the posted task runs.
        final byte[] value = characteristic.getValue();
        LogUtils.v(device.getAddress() + ", data\u258c: " + ByteUtils.bytesToHex(value));
        // Delivery moves onto commandHandler and then to the default event bus as a
        // CharacteristicChangedEvent carrying the device, characteristic and value.
        commandHandler.post(new Runnable() {
            @Override
            public void run() {
                CharacteristicChangedEvent event = new CharacteristicChangedEvent();
                event.characteristic = characteristic;
                event.device = device;
                event.value = value;
                EventBusUtils.getDefaultBus().post(event);
            }
        });
    }

    private void doConnect() {
        // retryCount counts attempts, so it rises before the attempt; the timeout is armed even in
        // OTA mode, where it is then what drives retryOrFail.
        retryCount++;
        scheduleConnectTimeout();
        if (isOta) {
            LogUtils.d(TAG, "patch is OTA ...");
            return;
        }
        BleLog.info(String.format(Locale.US, "connect for %s", address));
        if (checkRuntime() != BleRuntimeChecker.CHECK_RESULT_OK) {
            BleLog.error(String.format(Locale.US,
                    "connect on error, ble runtime check failed for %s", address));
            retryOrFail(3106, "ble runtime check failed");
            return;
        }
        // The connectGatt overload taking a transport exists from API 23 and forces LE; both calls
        // use direct connect (autoConnect false) and make this object receive the GATT callbacks.
        if (Build.VERSION.SDK_INT >= 23) {
            gatt = device.connectGatt(context, false, BleConnectMaster.this, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, false, BleConnectMaster.this);
        }
        // A null handle counts as a failed attempt with code 3101; otherwise the profile manager
        // gets the handle for later service lookups.
        if (gatt == null) {
            BleLog.error(String.format(Locale.US, "connect failed: connectGatt return null!"));
            retryOrFail(3101, "can not open Gatt");
        } else {
            profileManager.setGatt(gatt);
            BleGattUtils.refreshCache(gatt);
        }
    }
}
