/*
 * Declares the request-building hooks that a GATT owner implements. Each takes the operation's
 * target (UUIDs, bytes or a number), a typed result callback and a flag. GattCallbackRouter turns
 * each hook into one queued request, except the write without response, which it performs at once.
 */
package ble.request.base;

import app.ble.connect.request.CharacteristicReadCallbacks;
import app.ble.connect.request.DescriptorNotifyCallbacks;
import app.ble.connect.request.DescriptorWriteCallbacks;
import app.ble.connect.request.GattDescriptorReadOps;
import app.ble.connect.request.GattNotifyOps;
import app.ble.connect.request.GattReadOps;
import app.ble.connect.request.GattRemoteReadOps;
import app.ble.connect.request.GattWriteNoResponseOps;
import app.ble.connect.request.GattWriteOps;
import app.ble.connect.request.MtuOps;

import java.util.UUID;

/**
 * 定义需要业务自实现的GATT方法
 */

public interface GattEventListener {

    void onRssiComplete(int signalStrength, MtuOps.MtuCallback callback, boolean autoRetry);

    void onStatusComplete(DescriptorNotifyCallbacks.RssiCallback callback, boolean autoRetry);

    void onReadComplete(GattRemoteReadOps.ReadResultCallback callback, boolean autoRetry);

    /**
     * Takes the service UUID, then the characteristic UUID, the order the router keeps when it
     * builds the request.
     */
    void onNotifyComplete(UUID serviceUUID, UUID characterUUID, GattNotifyOps.DescriptorReadCallback callback, boolean autoRetry);


    void onDescriptorComplete(UUID serviceUUID, UUID characterUUID, UUID descriptorUUID, GattDescriptorReadOps.DescriptorReadCallback callback, boolean autoRetry);


    void onDescriptorWriteComplete(UUID serviceUUID, UUID characterUUID, UUID descriptorUUID, byte[] bytes, DescriptorWriteCallbacks.DescriptorWriteCallback callback, boolean autoRetry);


    /**
     * useCallback is passed through to the read request unchanged; readCharacteristic always sets
     * it to true.
     */
    void onCharacteristicReadComplete(UUID serviceUUID, UUID characterUUID, boolean useCallback, GattReadOps.ReadCallback callback, boolean autoRetry);


    void onIndicateComplete(UUID serviceUUID, UUID characterUUID, boolean indicate, CharacteristicReadCallbacks.IndicateCallback callback, boolean autoRetry);


    void onWriteComplete(UUID serviceUUID, UUID characterUUID, byte[] value, GattWriteOps.CharacteristicWriteCallback callback, boolean autoRetry);

    /**
     * Unlike the others, the last flag is useWriteType, which decides whether the write type is
     * forced to no-response.
     */
    void onWriteNoResponseComplete(UUID serviceUUID, UUID characterUUID, byte[] value, GattWriteNoResponseOps.CharacteristicWriteNoResponseCallback callback, boolean useWriteType);
}
