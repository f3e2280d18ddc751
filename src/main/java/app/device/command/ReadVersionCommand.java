/*
 * Builds its request from subCommand 0x01 and completes without a result only on a 7-byte reply
 * holding 0x0A, 0x11 and 0x00 at indexes 2 to 4; anything else is a parse error.
 */
package app.device.command;

import android.support.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.model.Device;

import app.protocol.base.FrameCommandBase;

public class ReadVersionCommand extends FrameCommandBase {

    /**
     * Public, static and not final, so any assignment changes the frame built by every instance.
     */
    public static int subCommand = 0x01;

    public ReadVersionCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback listener) {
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
                && data[2] == 0x0A
                && data[3] == 0x11
                && (data[4] == 0x00)) {

            onComplete();
        } else {
            onDataParseError(data);
        }
    }

    @Override
    public int getType() {
        return 1002;
    }
}
