package app.ble.connect.request;

import ble.request.base.RequestOptions;

import java.util.UUID;

/**
 * Queued read of a characteristic's client configuration descriptor, which tells whether its
 * notifications are on.
 */
public class GattNotifyOps extends GattDescriptorReadOps {
    public GattNotifyOps(String tag, RequestOptions options, DescriptorReadCallback callback, UUID serviceUUID, UUID characterUUID) {
        super(tag, options, callback, serviceUUID, characterUUID, CharacteristicReadCallbacks.CLIENT_CONFIG);
    }

    @Override
    public String getRequestName() {
        return "GattNotifyOps";
    }

    public interface DescriptorReadCallback extends GattDescriptorReadOps.DescriptorReadCallback {
    }
}
