/*
 * Picks TimeSyncCommand when device.isVV310() is true and TimeCommand otherwise.
 * BaseCommandFactory calls it for request type 1006, so the command built for that type depends on
 * the device.
 */
package app.device.command;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;

import app.device.command2.TimeCommand;
import app.protocol.vv310.TimeSyncCommand;

public class CommandFactoryV2 {
    public static RealCommand createCommand(Device device, CommandRequest commandRequest, Callback callback) {
        if (device.isVV310()) {
            return new TimeSyncCommand(device, commandRequest, callback);
        }
        return new TimeCommand(device, commandRequest, callback);
    }
}
