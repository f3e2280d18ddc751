package app.sdk.core.common.ble.listener;

import app.sdk.device.core.ble.util.CallbackList;

import java.util.List;

/**
 * CallbackList under the names its dispatchers use: the registered listeners, and clear().
 */
public class ListenerRegistry<T> extends CallbackList<T> {
    protected final List<T> listeners = callbacks;

    public void clear() {
        clearListeners();
    }
}
