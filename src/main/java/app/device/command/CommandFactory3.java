/*
 * Chooses the command class for a request by device model: WorkModeSetCommand when
 * device.isVV310() is true, and OperateCommand otherwise. The class is abstract and holds only
 * this static method and some string key constants.
 */
package app.device.command;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;

import app.device.command2.OperateCommand;
import app.protocol.vv310.WorkModeSetCommand;

public abstract class CommandFactory3 {

    public static final String IS_FLASH = "isFlash";
    public static final String SUB_N = "subN";
    public static final String MODE = "mode";
    public static final String OPERATE = "operate";

    public static RealCommand createCommand(Device device, CommandRequest commandRequest, Callback callback) {
        if (device.isVV310()) {
            return new WorkModeSetCommand(device, commandRequest, callback);
        }
        return new OperateCommand(device, commandRequest, callback);
    }
}
