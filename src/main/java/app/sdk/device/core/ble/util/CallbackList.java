/*
 * Holds listeners in a copy-on-write list, so iterating while another thread adds or removes needs
 * no lock.
 */
package app.sdk.device.core.ble.util;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list of listeners that subclasses notify through posts on the main looper.
 */
public class CallbackList<T> {
    public final List<T> callbacks = new CopyOnWriteArrayList<>();
    public final Handler handler = new Handler(Looper.getMainLooper());

    public void addListener(T listener) {
        // Null and already-present listeners (equal by equals) are ignored.
        if (listener != null && !callbacks.contains(listener)) {
            callbacks.add(listener);
        }
    }

    public void removeListener(T listener) {
        callbacks.remove(listener);
    }

    public void clearListeners() {
        callbacks.clear();
    }

    public List<T> getListeners() {
        // The live list itself, not a copy.
        return callbacks;
    }
}
