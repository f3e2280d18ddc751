/*
 * Builds its request from subCommand 0, where the start commands use 1. It completes without a
 * result only on a 7-byte reply with 0x0A and 0x35 at indexes 2 and 3; any other reply, null
 * included, goes to onDataParseError.
 */
package app.device.command;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.model.Device;

import app.protocol.base.OldFirmwareFrameCommand;

public class StopCommand extends OldFirmwareFrameCommand {
    public static int subCommand = 0;

    public StopCommand(Device device, CommandRequest request, Callback listener) {
        super(device, request, listener);
    }

    @Override
    public byte[] getRequestData() {
        return buildFrame(subCommand);
    }

    @Override
    public void onResponse(byte[] data) {
        if (data != null
                && data.length == 0x07
                && (data[2] & 0xFF) == 0x0A
                && (data[3] & 0xFF) == 0x35) {

            onComplete();
        } else {
            onDataParseError(data);
        }
    }

    @Override
    public int getType() {
        return 2006;
    }
}
