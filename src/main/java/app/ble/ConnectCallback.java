/*
 * Completes the connection setup once the time-sync command answers. It records the device time,
 * pushes it to the controller and saves the device record. It then schedules onDeviceReady after
 * 1000 ms and a decoder setting after 1500 ms on the command handler. On error it disconnects and
 * reports to the listener.
 */
package app.ble;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.common.utils.log.LogUtils;

import java.util.Map;

import app.sdk.core.CallbackDefaults;

public class ConnectCallback implements Callback {
    public final DeviceMaster master;
    public final long startTime;
    public final BluetoothConnectListener listener;

    public ConnectCallback(DeviceMaster master, long startTime, BluetoothConnectListener listener) {
        this.master = master;
        this.startTime = startTime;
        this.listener = listener;
    }

    @Override
    public void onError(int errorCode, String message) {
        master.unbindDevice();
        if (listener != null) {
            listener.onError(DeviceMaster.getDevice(master), errorCode, message);
        }
    }

    @Override
    public void onStart() {
        CallbackDefaults.onStartDefault(this);
    }

    @Override
    public void onCancel() {
        CallbackDefaults.onCancelDefault(this);
    }

    @Override
    public void onComplete(Map<String, Object> result) {
        // Uses the device-reported time when the result carries a Long under "time". Otherwise it
        // falls back to startTime, the system time sent with the request.
        if (result != null && result.get("time") != null && result.get("time") instanceof Long) {
            DeviceMaster.setSyncTime(master, (Long) result.get("time"));
        } else {
            DeviceMaster.setSyncTime(master, startTime);
        }
        DeviceMaster.getController(master).syncTime(DeviceMaster.getSyncTime(master));
        DeviceMaster.replaceDevice(master, DeviceMaster.getDevice(master));
        LogUtils.i("BluetoothConnectListener#onDeviceReady()");
        DeviceMaster.getCommandHandler(master).postDelayed(new ReadyPoster(this), 1000);
        DeviceMaster.getCommandHandler(master).postDelayed(new SetupFinisher(this), 1500);
    }
}
