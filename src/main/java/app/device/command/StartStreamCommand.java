/*
 * Builds its request from subCommand 1 through OldFirmwareFrameCommand. It completes without a
 * result only on a 7-byte reply with 0x0A at index 2 and 0x35 at index 3, and unlike
 * StartDataCommand it leaves the ReceiveDataParser_VV330 stopped flag untouched.
 */
package app.device.command;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.model.Device;

import app.protocol.base.OldFirmwareFrameCommand;

public class StartStreamCommand extends OldFirmwareFrameCommand {
    public static int subCommand = 1;

    public StartStreamCommand(Device device, CommandRequest request, Callback listener) {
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
        return 2005;
    }
}
