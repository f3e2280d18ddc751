/*
 * Static helpers taking a request callback, and for errors also a code and a message.
 */
package ble.request.base;

public final class CallbackUtils {


    public static void notifyStart(RequestCallback requestCallback) {
    }

    public static void notifyError(RequestCallback requestCallback, int error, String message) {
    }
}
