/*
 * Sends a frame built by buildFrame from the static value and completes on a seven-byte reply
 * whose bytes 2 and 3 are 0x0a and 0x09.
 */
package app.device.command;

import android.support.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.model.Device;

import app.protocol.base.RawFrameCommand;

public class SetValueCommand extends RawFrameCommand{

    /**
     * Because the field is static, every instance shares one value. It is read when getRequestData
     * runs, not when the command is constructed.
     */
    public static int value;

    public SetValueCommand(@NonNull Device device, @NonNull CommandRequest commandRequest, @NonNull Callback callback) {
        super(device, commandRequest, callback);
    }

    @Override
    public byte[] getRequestData() {
        return buildFrame(value);
    }

    @Override
    public void onResponse(byte[] datas) {
        if (datas != null && datas.length == 7 && (datas[2] & 0xff) == 0x0a && (datas[3] & 0xff) == 0x09) {
            onComplete();
        } else {
            onDataParseError(datas);
        }
    }

    @Override
    public int getType() {
        return 1011;
    }
}
