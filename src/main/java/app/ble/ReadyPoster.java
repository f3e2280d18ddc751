/*
 * Runs on the command handler and moves the ready notification onto the callback handler.
 */
package app.ble;

public class ReadyPoster implements Runnable {
    public final ConnectCallback callback;

    public ReadyPoster(ConnectCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        DeviceMaster.getCallbackHandler(callback.master).post(new ReadyNotifier(this));
    }
}
