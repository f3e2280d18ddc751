/*
 * Extends the base type-to-command mapping with types 1002, 1003 and 2008.
 */
package app.device.command.factory;

import app.device.command.ReadVersionCommand;
import app.device.command.SetTimeCommand;
import app.device.command.WorkModeCommand;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;

public class ExtendedCommandFactory extends BaseCommandFactory {
    @Override
    public RealCommand createCommand(Device device, CommandRequest commandRequest, Callback callback) {
        // The base switch has no case for these three types, so super returns null for them and
        // the switch below fills in the command. Every other type keeps the base result unchanged.
        RealCommand command = super.createCommand(device, commandRequest, callback);
        int type = commandRequest.getType();
        switch (type) {
            case 1002:
                command = new ReadVersionCommand(device, commandRequest, callback);
                break;
            case 1003:
                command = new SetTimeCommand(device, commandRequest, callback);
                break;
            case 2008:
                command = new WorkModeCommand(device, commandRequest, callback);
                break;
        }
        // A type that neither switch handles still returns null.
        return command;
    }
}
