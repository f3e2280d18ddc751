package ble.request.base;

import app.sdk.device.core.ble.connect.ops.GattWriteNoResponseOps;

import java.util.UUID;

public final class GattUtils {

    /**
     * GattCallbackRouter calls this for writes that skip the request queue.
     */
    public static void writeWithoutResponse(GattEventListener listener, UUID serviceUUID, UUID characterUUID, byte[] value, GattWriteNoResponseOps.CharacteristicWriteNoResponseCallback callback, boolean useWriteType) {

    }
}
