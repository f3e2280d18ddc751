/*
 * Maps a request's numeric type to a command instance, building most classes directly and handing
 * types 1006, 1017 and 2001 to other factories. ExtendedCommandFactory and V2CommandFactory call
 * this method first and then replace the result for their own types.
 */
package app.device.command.factory;

import app.device.command.AckCommand;
import app.device.command.CommandFactory2;
import app.device.command.CommandFactoryV2;
import app.device.command.RecordInfoCommand;
import app.device.command.ResetCommand;
import app.device.command.SelfTestCommand;
import app.device.command.SetInfoCommand;
import app.device.command.SetValueCommand;
import app.device.command.SyncCommand;
import app.device.command.UserInfoCommand;
import app.device.command.ValueAckCommand1009;
import app.device.command.ValueAckCommand1010;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.command.base.CommandAllType;
import com.brirotro.sdk.model.Device;

public class BaseCommandFactory {
    public RealCommand createCommand(Device device, CommandRequest commandRequest, Callback callback) {
        // This stays null for any type without a case, such as 1002 or 1015, so the caller
        // receives null rather than an exception.
        RealCommand command = null;
        int type = commandRequest.getType();
        // Case 1007 builds AckCommand, whose getType() also returns 1007, and the same holds for
        // 1005, 1011, 1012 and 1014.
        switch (type) {
            case 1001:
                command = new RecordInfoCommand(device, commandRequest, callback);
                break;
            case 1007:
                command = new AckCommand(device, commandRequest, callback);
                break;
            case 1006:
                // The class built for type 1006 depends on the device, because CommandFactoryV2
                // returns a different class when device.isVV310() is true.
                command = CommandFactoryV2.createCommand(device, commandRequest, callback);
                break;
            case 1005:
                command = new SelfTestCommand(device, commandRequest, callback);
                break;
            case 1009:
                command = new ValueAckCommand1009(device, commandRequest, callback);
                break;
            case 1010:
                command = new ValueAckCommand1010(device, commandRequest, callback);
                break;
            case 1011:
                command = new SetValueCommand(device, commandRequest, callback);
                break;
            case 1012:
                command = new SetInfoCommand(device, commandRequest, callback);
                break;
            case 1013:
                command = new ResetCommand(device, commandRequest, callback);
                break;
            case 1014:
                command = new UserInfoCommand(device, commandRequest, callback);
                break;
            case 2001:
                // Type 2001 is built by CommandAllType from the com.brirotro.sdk package rather
                // than by a class in this package.
                command = CommandAllType.createCommand(device, commandRequest, callback);
                break;
            case 1017:
                // Type 1017 goes through CommandFactory2.create, whose method name differs from
                // the createCommand used by the other factories.
                command = CommandFactory2.create(device, commandRequest, callback);
                break;
            case 1004:
                command = new SyncCommand(device, commandRequest, callback);
                break;
        }
        return command;
    }
}
