package ble.request.base;

import app.sdk.device.core.ble.connect.ops.CharacteristicReadCallbacks;
import app.sdk.device.core.ble.connect.ops.DescriptorNotifyCallbacks;
import app.sdk.device.core.ble.connect.ops.DescriptorWriteCallbacks;
import app.sdk.device.core.ble.connect.ops.GattDescriptorReadOps;
import app.sdk.device.core.ble.connect.ops.GattNotifyOps;
import app.sdk.device.core.ble.connect.ops.GattReadOps;
import app.sdk.device.core.ble.connect.ops.GattRemoteReadOps;
import app.sdk.device.core.ble.connect.ops.GattWriteNoResponseOps;
import app.sdk.device.core.ble.connect.ops.GattWriteOps;
import app.sdk.device.core.ble.connect.ops.MtuOps;

import java.util.UUID;

/**
 * 定义需要业务自实现的GATT方法
 */

public interface GattEventListener {

    /**
     * Each method takes a result callback and a flag. In GattCallbackRouter every method except
     * onWriteNoResponseComplete builds a request, copies the flag into its autoRetry option and
     * queues it.
     */
    void onRssiComplete(int signalStrength, MtuOps.MtuCallback callback, boolean autoRetry);

    void onStatusComplete(DescriptorNotifyCallbacks.RssiCallback callback, boolean autoRetry);

    void onReadComplete(GattRemoteReadOps.ReadResultCallback callback, boolean autoRetry);

    void onNotifyComplete(UUID serviceUUID, UUID characterUUID, GattNotifyOps.DescriptorReadCallback callback, boolean autoRetry);


    void onDescriptorComplete(UUID serviceUUID, UUID characterUUID, UUID descriptorUUID, GattDescriptorReadOps.DescriptorReadCallback callback, boolean autoRetry);


    void onDescriptorWriteComplete(UUID serviceUUID, UUID characterUUID, UUID descriptorUUID, byte[] bytes, DescriptorWriteCallbacks.DescriptorWriteCallback callback, boolean autoRetry);


    void onCharacteristicReadComplete(UUID serviceUUID, UUID characterUUID, boolean useCallback, GattReadOps.ReadCallback callback, boolean autoRetry);


    void onIndicateComplete(UUID serviceUUID, UUID characterUUID, boolean indicate, CharacteristicReadCallbacks.IndicateCallback callback, boolean autoRetry);


    void onWriteComplete(UUID serviceUUID, UUID characterUUID, byte[] value, GattWriteOps.CharacteristicWriteCallback callback, boolean autoRetry);

    /**
     * Takes useWriteType instead of autoRetry, and GattCallbackRouter does not queue it.
     */
    void onWriteNoResponseComplete(UUID serviceUUID, UUID characterUUID, byte[] value, GattWriteNoResponseOps.CharacteristicWriteNoResponseCallback callback, boolean useWriteType);
}
