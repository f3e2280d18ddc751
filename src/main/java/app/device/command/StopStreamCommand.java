/*
 * Builds its request from subCommand 0. On a 7-byte reply with 0x0A and 0x35 at indexes 2 and 3,
 * it marks the device as stopped in ReceiveDataParser_VV330 and then completes, the counterpart of
 * StartDataCommand, which clears the same flag.
 */
package app.device.command;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.dataparser.vv330.ReceiveDataParser_VV330;
import com.brirotro.sdk.model.Device;

import app.protocol.base.OldFirmwareSubCommand;

public class StopStreamCommand extends OldFirmwareSubCommand {
    public static int subCommand = 0;

    public StopStreamCommand(Device device, CommandRequest request, Callback listener) {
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

            // Runs before onComplete, so the flag is already set when completion is reported.
            ReceiveDataParser_VV330.setStopped(device, true);

            onComplete();
        } else {
            onDataParseError(data);
        }
    }

    @Override
    public int getType() {
        return 2004;
    }
}
