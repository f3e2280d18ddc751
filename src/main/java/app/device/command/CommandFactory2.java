/*
 * Chooses the command object for a patch status request: devices reporting isVV310() get a
 * PatchStatusQuery, and all others get a PatchStatusCommand, built from the same device, request
 * and listener.
 */
package app.device.command;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;

import app.device.command2.PatchStatusCommand;
import app.protocol.vv310.PatchStatusQuery;

public class CommandFactory2 {
    public static RealCommand create(Device device, CommandRequest request, Callback listener) {
        if(device.isVV310()) {
            return new PatchStatusQuery(device, request, listener);
        } else {
            return new PatchStatusCommand(device, request, listener);
        }
    }
}
