package com.brirotro.sdk.base;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.command.base.CommandAllType;
import com.brirotro.sdk.model.Device;

import app.device.command.factory.ExtendedCommandFactory;
import app.device.command.factory.V2CommandFactory;

/**
 * Builds the command for a request type from the joined factories: V2CommandFactory (the base
 * types and 2002-2012), ExtendedCommandFactory (1002, 1003, 2008) and CommandAllType (the
 * connect-time reads). A type none of them knows is reported to the callback and gives null.
 */
public class CommandFactory {
    public static final int ERROR_UNSUPPORTED_TYPE = 4024;

    public V2CommandFactory v2Factory = new V2CommandFactory();
    public ExtendedCommandFactory extendedFactory = new ExtendedCommandFactory();

    public RealCommand createCommand(Device device, CommandRequest request, Callback callback) {
        RealCommand command = v2Factory.createCommand(device, request, callback);
        if (command == null) {
            command = extendedFactory.createCommand(device, request, callback);
        }
        if (command == null) {
            command = CommandAllType.createCommand(device, request, callback);
        }
        if (command == null) {
            callback.onError(ERROR_UNSUPPORTED_TYPE, "unsupport command type " + request.getType());
        }
        return command;
    }
}
