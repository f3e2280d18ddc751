package app.ble.connect.request;

import ble.request.base.RequestCallback;

/**
 * Write without response: not queued, see GattUtils.writeWithoutResponse.
 */
public class GattWriteNoResponseOps {
    public interface CharacteristicWriteNoResponseCallback extends RequestCallback {
        void onComplete();
    }
}
