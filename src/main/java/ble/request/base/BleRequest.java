/*
 * Base for one queued GATT operation. The dispatcher supplies its callback, context and
 * connection, then calls run. run reports onStart, checks the BLE runtime and the connection
 * state, and calls the subclass's execute only when connected. Every ending path goes through
 * finish, which stops the timeout, leaves the event bus and tells the dispatcher, just once. The
 * timeout is a delayed TIMEOUT_MSG on a main-looper handler; startTimeout arms it, and when it
 * fires it ends the request with error 3202.
 */
package ble.request.base;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.CallSuper;

import app.ble.connect.BleConnectMaster;
import app.sdk.device.core.ble.connect.callback.Cancellable;
import app.sdk.device.core.ble.connect.callback.DispatcherCallback;
import app.sdk.device.core.ble.connect.callback.RequestListener;
import app.sdk.device.core.ble.log.BleLogger;
import app.protocol.codec.EventBusUtils;

import com.brirotro.sdk.common.ble.BleRuntimeChecker;
import com.brirotro.sdk.common.ble.model.BleGattProfile;
import org.greenrobot.eventbus.Subscribe;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BleRequest extends GattCallbackAdapter implements Handler.Callback, RequestListener, Cancellable {
    public static final int TIMEOUT_MSG = 0b100000;
    public String tag;
    public RequestCallback requestCallback;
    public RequestOptions options;
    public DispatcherCallback dispatcherCallback;
    public Context context;
    public Handler timeoutHandler;
    public BleConnectMaster connectionRef;
    /**
     * Flips once from false to true. It gates finish and turns a timeout that fires afterwards
     * into a no-op.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);

    /**
     * Stays at the 30000 ms default when no options are given.
     */
    public long timeoutMs = RequestOptions.Builder.DEFAULT_TIMEOUT_MS;

    public BleRequest(String tag, RequestCallback requestCallback, RequestOptions options) {
        this.tag = tag;
        this.requestCallback = requestCallback;
        this.options = options;
        if (options != null) {
            timeoutMs = options.getTimeout();
        }
        // Uses the main looper, so the timeout fires on the main thread whatever thread runs the
        // request.
        timeoutHandler = new Handler(Looper.getMainLooper(), this);
        // Subscribed from construction and unsubscribed only in finish, so a request that never
        // finishes stays registered.
        EventBusUtils.register2(this);
    }

    @Override
    @CallSuper
    public void finish() {
        // A second call, for example cancel after a timeout, returns here without notifying the
        // dispatcher twice.
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        stopTimeout();
        EventBusUtils.unregister2(this);
        // Requires dispatcherCallback, which enqueue sets before the request can run.
        dispatcherCallback.onRequestFinished(this);
    }

    public void setDispatcherCallback(DispatcherCallback dispatcherCallback) {
        this.dispatcherCallback = dispatcherCallback;
    }

    public BluetoothDevice getDevice() {
        return connectionRef.getDevice();
    }

    @Override
    public void cancel() {
        // Clearing the callback first means the caller hears nothing from a cancelled request.
        this.requestCallback = null;
        finish();
    }

    @Override
    public void run(DispatcherCallback dispatcher) {
        // onStart comes first, so callers see a start even when the runtime check then fails.
        onStart();
        Context ctx = context;
        int result = BleRuntimeChecker.checkBleRuntime(ctx);
        if (options != null && options.isAutoRetry()) {
            BleLogger.debug(String.format("Process %s, status %d", getClass().getName(), result));
        }
        // Any non-zero runtime result is passed on as the error code itself.
        if (result != 0) {
            onError(result, "runtime checking not pass, code = " + result);
            return;
        }
        // 开始执行操作
        try {
            // Any Throwable from the status check or from the subclass's execute ends the request
            // with 3200.
            checkConnectStatus();
        } catch (Throwable e) {
            if (options != null && options.isAutoRetry()) {
                BleLogger.debug(e);
            }
            onError(3200, "request exception");
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public BluetoothGatt getGatt() {
        return connectionRef.getGatt();
    }

    public int getConnectStatus() {
        // With no bound connection, the request reads as disconnected and fails with 3206.
        return connectionRef == null ? BluetoothProfile.STATE_DISCONNECTED : connectionRef.getConnectStatus();
    }

    /**
     * bind abstract connection ref to request
     */
    public void bindConnection(GattCallbackRouter callback) {
        // Only a BleConnectMaster is bound; any other router leaves connectionRef null.
        if (callback instanceof BleConnectMaster) {
            this.connectionRef = (BleConnectMaster) callback;
        }
    }

    public Map<UUID, Map<UUID, BluetoothGattCharacteristic>> getServices() {
        return this.connectionRef.getCharacteristics();
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID serviceUUID, UUID characterUUID) {
        return this.connectionRef.getCharacteristic(serviceUUID, characterUUID);
    }

    public BleGattProfile getProfile() {
        return this.connectionRef.getProfile();
    }

    public String getTag() {
        return tag;
    }

    public abstract String getRequestName();

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case TIMEOUT_MSG:
                if (finished.get()) {
                    break;
                }
                onError(3202, "REQUEST_TIMEDOUT");
                break;
        }
        return false;
    }

    public long getTimeout() {
        return timeoutMs;
    }

    public void checkConnectStatus() {
        int status = getConnectStatus();
        switch (status) {
            case BluetoothProfile.STATE_CONNECTED:
            // Status 13 is treated the same as connected.
            case 13:
                execute();
                break;
            case BluetoothProfile.STATE_DISCONNECTING:
                onError(3204, "STATUS_DEVICE_DISCONNECTING");
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                onError(3206, "REQUEST_FAILED_DEVICE_DISCONNECTED");
                break;
            // Any other status, such as STATE_CONNECTING, fails with 3204 and puts the status in
            // the message.
            default:
                onError(3204, "REQUEST_FAILED, current connect status: " + getConnectStatus());
                break;
        }
    }

    public abstract void execute();

    public void startTimeout() {
        // run does not arm the timeout; it starts only when something calls this.
        timeoutHandler.sendEmptyMessageDelayed(TIMEOUT_MSG, getTimeout());
    }

    public void stopTimeout() {
        timeoutHandler.removeMessages(TIMEOUT_MSG);
    }

    @Subscribe
    public void onBluetoothStateChange(Integer state) {
        switch (state) {
            default:
                break;
        }
    }

    @Override
    @CallSuper
    public void onError(int errorCode, String errorMsg) {
        // finish runs before the callback so the dispatcher moves on first. The callback is then
        // read, called and cleared, so a second error reports nothing.
        finish();
        RequestCallback requestCallback = this.requestCallback;
        if (requestCallback != null) {
            requestCallback.onError(errorCode, errorMsg);
            this.requestCallback = null;
        }
    }

    @Override
    @CallSuper
    public void onStart() {
        RequestCallback requestCallback = this.requestCallback;
        if (requestCallback != null) {
            requestCallback.onStart();
        }
    }
}
