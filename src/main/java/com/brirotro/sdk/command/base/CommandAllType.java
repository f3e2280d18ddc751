/*
 * Maps a request's type code to the SDK's own command class, creating a new instance on each call
 * with the same device, request and callback. Type 2001 goes to CommandFactory3 and its result is
 * returned as it is. Each other listed type maps to one fixed class. This is the last of the three
 * lookups in CommandFactory, so a null here is what makes that factory report the unsupported-type
 * error.
 */
package com.brirotro.sdk.command.base;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;

import app.device.command.CommandFactory3;
import app.device.command.DeviceInfoCommand;
import app.device.command.FirmwareVersionCommand;
import app.device.command.HighPriorityCommand;
import app.device.command.SerialNumberCommand;
import app.device.command.SignatureCommand;
import app.device.command.StartDataCommand;
import app.device.command.StartStreamCommand;
import app.device.command.StopCommand;
import app.device.command.StopStreamCommand;

/**
 * The SDK's own command types: operate (2001), the stream and flash controls (2002-2006), the
 * signature (2007) and the reads done at connect (1015 serial number, 1016 versions, 1018 device
 * info). The app's factories hand these types here; any other type gives null.
 */
public class CommandAllType {

    public static RealCommand createCommand(Device device, CommandRequest commandRequest, Callback callback) {
        switch (commandRequest.getType()) {
            case 2001:
                // Whatever CommandFactory3 returns for 2001, null included, is the result for this
                // type, and no other branch is tried.
                return CommandFactory3.createCommand(device, commandRequest, callback);
            case 2002:
                return new HighPriorityCommand(device, commandRequest, callback);
            case 2003:
                return new StartDataCommand(device, commandRequest, callback);
            case 2004:
                return new StopStreamCommand(device, commandRequest, callback);
            case 2005:
                return new StartStreamCommand(device, commandRequest, callback);
            case 2006:
                return new StopCommand(device, commandRequest, callback);
            case 2007:
                return new SignatureCommand(device, commandRequest, callback);
            // 1015, 1016 and 1018 sit outside the 2000 range but are served here the same way.
            case 1015:
                return new SerialNumberCommand(device, commandRequest, callback);
            case 1016:
                return new FirmwareVersionCommand(device, commandRequest, callback);
            case 1018:
                return new DeviceInfoCommand(device, commandRequest, callback);
            // Null tells CommandFactory that no factory knows the type. It then reports code 4024
            // to the callback and hands back null.
            default:
                return null;
        }
    }
}
