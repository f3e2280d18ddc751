/*
 * Delayed task from ConnectCallback that applies setting mode 0 through DeviceMaster.sendSetting.
 */
package app.ble;

public class SetupFinisher implements Runnable {
    public final ConnectCallback callback;

    public SetupFinisher(ConnectCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        DeviceMaster.sendSetting(callback.master, 0);
    }
}
