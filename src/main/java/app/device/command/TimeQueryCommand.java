/*
 * Builds its request from the inherited reserved value and expects a 20-byte reply with 0x38 at
 * index 2. From that reply it reports a single value under "number"; other replies go to
 * onDataParseError.
 */
package app.device.command;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.utils.TimeUtils;

import java.util.HashMap;
import java.util.Map;

import app.protocol.base.NewFirmwareFrameCommand;

public class TimeQueryCommand extends NewFirmwareFrameCommand {
    public TimeQueryCommand(Device device, CommandRequest request, Callback listener) {
        super(device, request, listener);
    }

    @Override
    public byte[] getRequestData() {
        return buildFrame(reserved);
    }

    @Override
    public void onResponse(byte[] data) {
        if(data != null
        && data.length == 20
                && (data[2] & 0xFF) == 0x38) {
            Map<String, Object> result = new HashMap<>();
            // Only indexes 3 to 6 are read, decoded by TimeUtils.bytes2Time; the 13 bytes after
            // them are ignored.
            long number = TimeUtils.bytes2Time(new byte[]{data[3], data[4], data[5], data[6]});
            result.put("number", number);
            onComplete(result);
        }else {
            onDataParseError(data);
        }
    }

    @Override
    public int getType() {
        return 2011;
    }
}
