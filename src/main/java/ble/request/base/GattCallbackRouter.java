/*
 * Sits between the platform GATT callback and the request queue. The constructor creates a handler
 * on a pooled COMMAND looper, a main-thread handler, and a RequestDispatcher bound back to this
 * object. Each request-building method wraps its arguments in RequestOptions and one request type,
 * then enqueues it; the dispatcher calls setCurrentRequest just before running each. Every raw
 * GATT callback is reposted to the command handler and handed to whichever request is current when
 * that task runs, or logged and dropped if there is none. Writes without response skip the queue.
 */
package ble.request.base;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import app.ble.connect.RequestDispatcher;
import app.ble.connect.request.CharacteristicReadCallbacks;
import app.ble.connect.request.DescriptorNotifyCallbacks;
import app.ble.connect.request.DescriptorWriteCallbacks;
import app.ble.connect.request.GattDescriptorReadOps;
import app.ble.connect.request.GattNotifyOps;
import app.ble.connect.request.GattReadOps;
import app.ble.connect.request.GattRemoteReadOps;
import app.ble.connect.request.GattWriteNoResponseOps;
import app.ble.connect.request.GattWriteOps;
import app.ble.connect.request.IndicateCallbacks;
import app.ble.connect.request.MtuOps;
import app.thread.LooperPool;
import app.thread.LooperType;

import com.brirotro.sdk.common.utils.log.LogUtils;

import java.util.UUID;

/**
 * GATT callback sink which forwards callbacks to the correct request.
 */

public class GattCallbackRouter extends BluetoothGattCallback implements GattEventListener, Handler.Callback {
    public Context context;
    public String tag;
    // 命令处理线程
    public Handler commandHandler;
    // 消息回调线程
    public Handler callbackHandler;
    /**
     * Created once in the constructor; every request built here goes through it.
     */
    public RequestDispatcher dispatcher;
    /**
     * The dispatcher writes this just before each request runs, and it is never cleared here.
     * After a request finishes, it keeps receiving callbacks until the next one starts.
     */
    public BleRequest currentRequest;

    public GattCallbackRouter(Context context, String tag) {
        this.context = context;
        this.tag = tag;
        // Uses this as the handler callback. Posted Runnables bypass handleMessage and run
        // directly.
        commandHandler = LooperPool.newHandler(LooperType.COMMAND, this);
        callbackHandler = LooperPool.newMainHandler();
        // Must come after both handlers, because the dispatcher builds its own handler on
        // commandHandler's looper.
        dispatcher = ensureDispatcher();
    }

    /**
     * 初始化请求调度派单器
     */
    private RequestDispatcher ensureDispatcher() {
        // Always null when called from the constructor, so each router creates exactly one
        // dispatcher.
        if (dispatcher == null) {
            dispatcher = RequestDispatcher.create(context, commandHandler, tag);
            // Binding this router lets each enqueued request reach the connection. bindConnection
            // keeps it only when this is a BleConnectMaster.
            dispatcher.setCallback(this);
        }
        return dispatcher;
    }

    public void setCurrentRequest(BleRequest request) {
        this.currentRequest = request;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onRssiComplete(int signalStrength, MtuOps.MtuCallback callback, boolean autoRetry) {
        // Below API 21 nothing is queued; the callback, if present, gets 3209 at once on the
        // caller's thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only autoRetry is set, so these requests keep the 30000 ms default timeout.
            RequestOptions options = new RequestOptions.Builder().setAutoRetry(autoRetry).build();
            // signalStrength is handed to MtuOps as its numeric argument.
            MtuOps request = new MtuOps(tag, options, callback, signalStrength);
            dispatcher.enqueue(request);
        } else {
            if (callback != null) {
                // 不满足android版本
                callback.onError(3209, "Android Api must >= 21(Lollipop)");
            }
        }
    }

    @Override
    public void onStatusComplete(DescriptorNotifyCallbacks.RssiCallback callback, boolean autoRetry) {
        RequestOptions options = new RequestOptions.Builder().setAutoRetry(autoRetry).build();
        // Built from the callback and options alone; no UUIDs are involved.
        DescriptorNotifyCallbacks request = new DescriptorNotifyCallbacks(tag, options, callback);
        dispatcher.enqueue(request);
    }


    @Override
    public void onReadComplete(GattRemoteReadOps.ReadResultCallback callback, boolean autoRetry) {
        RequestOptions options = new RequestOptions.Builder().setAutoRetry(autoRetry).build();
        // Also built from the callback and options alone.
        GattRemoteReadOps request = new GattRemoteReadOps(tag, options, callback);
        dispatcher.enqueue(request);
    }


    @Override
    public void onNotifyComplete(UUID serviceUUID, UUID characterUUID, GattNotifyOps.DescriptorReadCallback callback, boolean autoRetry) {
        RequestOptions options = new RequestOptions.Builder().setAutoRetry(autoRetry).build();
        // The service and characteristic UUIDs are passed, in that order, after the callback.
        GattNotifyOps request = new GattNotifyOps(tag, options, callback, serviceUUID, characterUUID);
        dispatcher.enqueue(request);
    }


    @Override
    public void onDescriptorComplete(UUID serviceUUID, UUID characterUUID, UUID descriptorUUID, GattDescriptorReadOps.DescriptorReadCallback callback, boolean autoRetry) {
        RequestOptions options = new RequestOptions.Builder().setAutoRetry(autoRetry).build();
        // Adds the descriptor UUID after the service and characteristic UUIDs.
        GattDescriptorReadOps request = new GattDescriptorReadOps(tag, options, callback, serviceUUID, characterUUID, descriptorUUID);
        dispatcher.enqueue(request);
    }

    @Override
    public void onDescriptorWriteComplete(UUID serviceUUID, UUID characterUUID, UUID descriptorUUID, byte[] bytes, DescriptorWriteCallbacks.DescriptorWriteCallback callback, boolean autoRetry) {
        RequestOptions options = new RequestOptions.Builder().setAutoRetry(autoRetry).build();
        // The byte array is passed as given, after the three UUIDs.
        DescriptorWriteCallbacks request = new DescriptorWriteCallbacks(tag, options, callback, serviceUUID, characterUUID, descriptorUUID, bytes);
        dispatcher.enqueue(request);
    }


    @Override
    public void onCharacteristicReadComplete(UUID serviceUUID, UUID characterUUID, boolean useCallback, GattReadOps.ReadCallback callback, boolean autoRetry) {
        RequestOptions options = new RequestOptions.Builder().setAutoRetry(autoRetry).build();
        // useCallback fills the last slot, the same slot that readCharacteristic fills with true
        // and readCharacteristicOnce with false.
        GattReadOps request = new GattReadOps(tag, options, callback, serviceUUID, characterUUID, useCallback);
        dispatcher.enqueue(request);
    }


    @Override
    public void onIndicateComplete(UUID serviceUUID, UUID characterUUID, boolean indicate, CharacteristicReadCallbacks.IndicateCallback callback, boolean autoRetry) {
        RequestOptions options = new RequestOptions.Builder().setAutoRetry(autoRetry).build();
        // indicate fills the flag slot that enableIndicate sets to true and indicate sets to
        // false.
        CharacteristicReadCallbacks request = new CharacteristicReadCallbacks(tag, options, callback, serviceUUID, characterUUID, indicate);
        dispatcher.enqueue(request);
    }


    @Override
    public void onWriteComplete(UUID serviceUUID, UUID characterUUID, byte[] value, GattWriteOps.CharacteristicWriteCallback callback, boolean autoRetry) {
        RequestOptions options = new RequestOptions.Builder().setAutoRetry(autoRetry).build();
        // The value goes last, after the two UUIDs.
        GattWriteOps request = new GattWriteOps(tag, options, callback, serviceUUID, characterUUID, value);
        dispatcher.enqueue(request);
    }

    @Override
    public void onWriteNoResponseComplete(UUID serviceUUID, UUID characterUUID, byte[] value, GattWriteNoResponseOps.CharacteristicWriteNoResponseCallback callback, boolean useWriteType) {
        // Runs immediately on the caller's thread, with no queueing, no timeout and no
        // currentRequest; GattUtils supplies the result codes.
        GattUtils.writeWithoutResponse(this, serviceUUID, characterUUID, value, callback, useWriteType);

    }


    // BLe conmand callback
    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        // Reposting puts request callbacks on the command thread, where the dispatcher also starts
        // requests, so the two never run concurrently.
        commandHandler.post(new Runnable() {
            @Override
            public void run() {
                // currentRequest is read when the task runs, not when the event arrived. If the
                // current request changes in between, the event goes to the newer one.
                BluetoothGattCallback callback = currentRequest;
                if (callback == null) {
                    // Events with no current request are only logged, under the BleConnectMaster
                    // tag.
                    LogUtils.w("BleConnectMaster", "currentRequest is null");
                    return;
                }
                callback.onCharacteristicChanged(gatt, characteristic);
            }
        });

    }

    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        // Read results follow the same repost-and-forward path, with the status passed through.
        commandHandler.post(new Runnable() {
            @Override
            public void run() {
                BluetoothGattCallback callback = currentRequest;
                if (callback == null) {
                    LogUtils.w("BleConnectMaster", "currentRequest is null");
                    return;
                }
                callback.onCharacteristicRead(gatt, characteristic, status);
            }
        });

    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        // Write confirmations go the same way; the router itself never checks the status.
        commandHandler.post(new Runnable() {
            @Override
            public void run() {
                BluetoothGattCallback callback = currentRequest;
                if (callback == null) {
                    LogUtils.w("BleConnectMaster", "currentRequest is null");
                    return;
                }
                callback.onCharacteristicWrite(gatt, characteristic, status);
            }
        });
    }


    @Override
    public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
        // Descriptor reads are forwarded the same way.
        commandHandler.post(new Runnable() {
            @Override
            public void run() {
                BluetoothGattCallback callback = currentRequest;
                if (callback == null) {
                    LogUtils.w("BleConnectMaster", "currentRequest is null");
                    return;
                }
                callback.onDescriptorRead(gatt, descriptor, status);
            }
        });

    }

    @Override
    public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
        commandHandler.post(new Runnable() {
            @Override
            public void run() {
                BluetoothGattCallback callback = currentRequest;
                if (callback == null) {
                    LogUtils.w("BleConnectMaster", "currentRequest is null");
                    return;
                }
                callback.onDescriptorWrite(gatt, descriptor, status);
            }
        });
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
        // The annotation only affects lint; the body does no version check of its own.
        commandHandler.post(new Runnable() {
            @Override
            public void run() {
                BluetoothGattCallback callback = currentRequest;
                if (callback == null) {
                    LogUtils.w("BleConnectMaster", "currentRequest is null");
                    return;
                }
                callback.onMtuChanged(gatt, mtu, status);
            }
        });
    }


    @Override
    public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
        // RSSI results reach the current request with the status unchanged.
        commandHandler.post(new Runnable() {
            @Override
            public void run() {
                BluetoothGattCallback callback = currentRequest;
                if (callback == null) {
                    LogUtils.w("BleConnectMaster", "currentRequest is null");
                    return;
                }
                callback.onReadRemoteRssi(gatt, rssi, status);
            }
        });

    }

    @Override
    public void onReliableWriteCompleted(final BluetoothGatt gatt, final int status) {
        commandHandler.post(new Runnable() {
            @Override
            public void run() {
                BluetoothGattCallback callback = currentRequest;
                if (callback == null) {
                    LogUtils.w("BleConnectMaster", "currentRequest is null");
                    return;
                }
                callback.onReliableWriteCompleted(gatt, status);
            }
        });

    }


    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        // Service discovery results are routed to the current request too, so they are dropped
        // when no request is running.
        commandHandler.post(new Runnable() {
            @Override
            public void run() {
                BluetoothGattCallback callback = currentRequest;
                if (callback == null) {
                    LogUtils.w("BleConnectMaster", "currentRequest is null");
                    return;
                }
                callback.onServicesDiscovered(gatt, status);
            }
        });

    }


    @Override
    public boolean handleMessage(Message msg) {
        // Returning false leaves any plain message on commandHandler unhandled here; posted
        // Runnables never reach this method.
        return false;
    }


        /*----------------- API ---------------*/

    public void requestPriority(IndicateCallbacks.PriorityCallback callback) {
        // No RequestOptions are given, so this request uses the 30000 ms default timeout and skips
        // the retry logging.
        IndicateCallbacks request = new IndicateCallbacks(tag, callback);
        dispatcher.enqueue(request);
    }


    public void enableIndicate(UUID serviceID, UUID characteristicID, CharacteristicReadCallbacks.IndicateCallback callback, boolean autoRetry) {
        RequestOptions options = new RequestOptions.Builder().setAutoRetry(autoRetry).build();
        // Passes true in the flag slot, where indicate below passes false.
        CharacteristicReadCallbacks request = new CharacteristicReadCallbacks(tag, options, callback, serviceID, characteristicID, true);

        dispatcher.enqueue(request);
    }

    public void readCharacteristic(GattReadOps.ReadCallback callback, UUID serviceID, UUID characteristicID, boolean autoRetry) {
        RequestOptions options = new RequestOptions.Builder().setAutoRetry(autoRetry).build();
        // Passing true here, versus false in readCharacteristicOnce, is the only difference
        // between the two.
        GattReadOps request = new GattReadOps(tag, options, callback, serviceID, characteristicID, true);
        dispatcher.enqueue(request);
    }

    public void readCharacteristicOnce(GattReadOps.ReadCallback callback, UUID serviceID, UUID characteristicID, boolean autoRetry) {
        RequestOptions options = new RequestOptions.Builder().setAutoRetry(autoRetry).build();
        GattReadOps request = new GattReadOps(tag, options, callback, serviceID, characteristicID, false);
        dispatcher.enqueue(request);
    }

    public void indicate(UUID serviceID, UUID characteristicID, CharacteristicReadCallbacks.IndicateCallback callback, boolean autoRetry) {
        RequestOptions options = new RequestOptions.Builder().setAutoRetry(autoRetry).build();
        CharacteristicReadCallbacks request = new CharacteristicReadCallbacks(tag, options, callback, serviceID, characteristicID, false);
        dispatcher.enqueue(request);
    }


    /**
     * 取消所有的请求
     */
    public void cancelRequests() {
        // Requests cancelled this way report no error to their callbacks, because cancel clears
        // the callback first.
        dispatcher.cancelAll();
    }


    public BleRequest getCurrentRequest() {
        // May return a request that has already finished, since currentRequest is only ever
        // replaced, never cleared.
        return currentRequest;
    }
}
