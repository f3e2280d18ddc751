/*
 * Runs on the callback handler and tells the connect listener, if one is set, that the device is
 * ready.
 */
package app.ble;

public class ReadyNotifier implements Runnable {
    public final ReadyPoster poster;

    public ReadyNotifier(ReadyPoster poster) {
        this.poster = poster;
    }

    @Override
    public void run() {
        if (poster.callback.listener != null) {
            poster.callback.listener.onDeviceReady(DeviceMaster.getDevice(poster.callback.master));
        }
    }
}
