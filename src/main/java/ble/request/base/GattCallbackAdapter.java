/*
 * Combines the platform's BluetoothGattCallback with a no-op version of every GattEventListener
 * method. BleRequest extends it, so each request can receive forwarded raw GATT callbacks and
 * override only the ones its operation needs. The request-building hooks, meanwhile, stay silent
 * by default.
 */
package ble.request.base;

import android.bluetooth.BluetoothGattCallback;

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
 * implement {@link GattEventListener} as default no-func
 */

public class GattCallbackAdapter extends BluetoothGattCallback implements GattEventListener {
    /**
     * Does nothing here. The router's version of each hook below turns the call into a queued
     * request instead.
     */
    @Override
    public void onRssiComplete(int signalStrength, MtuOps.MtuCallback callback, boolean autoRetry) {

    }

    @Override
    public void onReadComplete(GattRemoteReadOps.ReadResultCallback callback, boolean autoRetry) {

    }

    @Override
    public void onStatusComplete(DescriptorNotifyCallbacks.RssiCallback callback, boolean autoRetry) {

    }


    @Override
    public void onNotifyComplete(UUID serviceUUID, UUID characterUUID, GattNotifyOps.DescriptorReadCallback callback, boolean autoRetry) {

    }


    @Override
    public void onDescriptorComplete(UUID serviceUUID, UUID characterUUID, UUID descriptorUUID, GattDescriptorReadOps.DescriptorReadCallback callback, boolean autoRetry) {

    }

    /**
     * These defaults neither read nor keep their arguments, including the byte array.
     */
    @Override
    public void onDescriptorWriteComplete(UUID serviceUUID, UUID characterUUID, UUID descriptorUUID, byte[] bytes, DescriptorWriteCallbacks.DescriptorWriteCallback callback, boolean autoRetry) {

    }

    @Override
    public void onCharacteristicReadComplete(UUID serviceUUID, UUID characterUUID, boolean useCallback, GattReadOps.ReadCallback callback, boolean autoRetry) {

    }


    @Override
    public void onIndicateComplete(UUID serviceUUID, UUID characterUUID, boolean indicate, CharacteristicReadCallbacks.IndicateCallback callback, boolean autoRetry) {

    }


    @Override
    public void onWriteComplete(UUID serviceUUID, UUID characterUUID, byte[] value, GattWriteOps.CharacteristicWriteCallback callback, boolean autoRetry) {

    }

    /**
     * Also a no-op here, whereas the router performs this write at once without queueing.
     */
    @Override
    public void onWriteNoResponseComplete(UUID serviceUUID, UUID characterUUID, byte[] value, GattWriteNoResponseOps.CharacteristicWriteNoResponseCallback callback, boolean useWriteType) {

    }
}
