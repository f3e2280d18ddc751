/*
 * Builds its frame from the inherited defaultOne value. It completes without a result only on a
 * 7-byte reply with 0x0A at index 2 and 0x40 at index 3, unlike the 0x35 acknowledgement the
 * sub-commands here expect; any other reply goes to onDataParseError.
 */
package app.device.command;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.model.Device;

import app.protocol.base.NewFirmwareFrameCommand;

public class ReadStatusCommand extends NewFirmwareFrameCommand {

    public ReadStatusCommand(Device device, CommandRequest request, Callback listener) {
        super(device, request, listener);
    }

    @Override
    public byte[] getRequestData() {
        return buildFrame(defaultOne);
    }

    @Override
    public void onResponse(byte[] data) {
        if (data != null
                && data.length == 0x07
                && (data[2] & 0xFF) == 0x0A
                && (data[3] & 0xFF) == 0x40) {

            onComplete();
        } else {
            onDataParseError(data);
        }
    }

    @Override
    public int getType() {
        return 2012;
    }
}
