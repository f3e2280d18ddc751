/*
 * Extends the base mapping with types 2002 to 2012, except 2008, which neither this class nor the
 * base handles, so it returns null here.
 */
package app.device.command.factory;

import app.device.command.ReadBatteryCommand;
import app.device.command.ReadSettingCommand;
import app.device.command.ReadStatusCommand;
import app.device.command.TimeQueryCommand;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.command.base.CommandAllType;
import com.brirotro.sdk.model.Device;

public class V2CommandFactory extends BaseCommandFactory {
    @Override
    public RealCommand createCommand(Device device, CommandRequest commandRequest, Callback callback) {
        // The base runs first for every type. None of this switch's types appear in the base
        // switch, so the replacement here never discards a command the base built.
        RealCommand command = super.createCommand(device, commandRequest, callback);
        switch (commandRequest.getType()) {
            case 2002:
            case 2003:
            case 2004:
            case 2005:
            case 2006:
                // Types 2002 through 2007 all go to CommandAllType.createCommand with the same
                // arguments; 2007 has its own case but makes the identical call.
                command = CommandAllType.createCommand(device, commandRequest, callback);
                break;
            case 2007:
                command = CommandAllType.createCommand(device, commandRequest, callback);
                break;
            case 2009:
                // Types 2009 to 2012 are built directly from classes in app.device.command.
                command = new ReadBatteryCommand(device, commandRequest, callback);
                break;
            case 2010:
                command = new ReadSettingCommand(device, commandRequest, callback);
                break;
            case 2011:
                command = new TimeQueryCommand(device, commandRequest, callback);
                break;
            case 2012:
                command = new ReadStatusCommand(device, commandRequest, callback);
                break;
        }
        return command;
    }
}
