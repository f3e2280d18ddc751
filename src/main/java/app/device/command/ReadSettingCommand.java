/*
 * Builds its frame from the inherited defaultOne value. It completes, with no result map, only on
 * a 7-byte reply carrying 0x0A at index 2 and 0x35 at index 3, and the & 0xFF masks compare those
 * bytes as unsigned values. Anything else, null included, goes to onDataParseError.
 */
package app.device.command;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.model.Device;

import app.protocol.base.NewFirmwareSubCommand;

public class ReadSettingCommand extends NewFirmwareSubCommand {
    public ReadSettingCommand(Device device, CommandRequest request, Callback listener) {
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
                && (data[3] & 0xFF) == 0x35) {

            onComplete();
        } else {
            onDataParseError(data);
        }
    }

    @Override
    public int getType() {
        return 2010;
    }
}
