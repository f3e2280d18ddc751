/*
 * Holds one EventBus, with no-subscriber messages turned off, and registers or unregisters
 * subscribers on it only when needed.
 */
package app.protocol.codec;

import org.greenrobot.eventbus.EventBus;

public class EventBusUtils {

    /**
     * The field's own initializer calls getDefaultBus while the field is still null, so the bus is
     * built during class initialization.
     */
    public volatile static EventBus defaultBus = getDefaultBus();

    public static EventBus getDefaultBus() {
        if (defaultBus == null) {
            synchronized (EventBus.class) {
                if (defaultBus == null) {
                    defaultBus = EventBus.builder().logNoSubscriberMessages(false).build();
                }
            }
        }
        return defaultBus;
    }

    /**
     * 反注册
     */
    public static void unregister2(Object subscriber) {
        if (getDefaultBus().isRegistered(subscriber)) {
            getDefaultBus().unregister(subscriber);
        }
    }

    /**
     * 注册
     */
    public static void register2(Object subscriber) {
        // The isRegistered check skips a second register call, which EventBus rejects with an
        // exception.
        if (!getDefaultBus().isRegistered(subscriber)) {
            getDefaultBus().register(subscriber);
        }
    }
}
