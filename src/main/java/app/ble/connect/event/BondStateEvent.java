package app.ble.connect.event;

import java.util.HashMap;
import java.util.Map;

/**
 * A bond state broadcast, posted by BondStateReceiver; the broadcast Intent is under "intent".
 */
public class BondStateEvent {
    public final Map<String, Object> extras = new HashMap<>();

    public BondStateEvent putExtra(String key, Object value) {
        extras.put(key, value);
        return this;
    }

    public Object getExtra(String key) {
        return extras.get(key);
    }
}
