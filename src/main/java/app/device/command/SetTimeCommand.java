/*
 * Builds its request from subCommand 2 and completes without a result only on a CONNECTED_LENGTH
 * (7-byte) reply with 10 at index 2 and 0x12 at index 3. Anything else, null included, is reported
 * through onDataParseError.
 */
package app.device.command;

import android.support.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.model.Device;

import app.protocol.base.FrameCommandBase;

public class SetTimeCommand  extends FrameCommandBase {
    /**
     * Public, static and not final, so reassigning it alters the frame of every SetTimeCommand.
     */
    public static int subCommand = 2;

    public static final int CONNECTED_LENGTH = 0x07;

    public SetTimeCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback listener) {
        super(device, request, listener);
    }

    @Override
    public byte[] getRequestData() {
        return buildFrame(subCommand);
    }

    @Override
    public void onResponse(byte[] data) {
        if (data != null
                && data.length == CONNECTED_LENGTH
                && (data[2] & 0xFF) == 10
                && (data[3] & 0xFF) == 0x12) {

            onComplete();

        } else {
            onDataParseError(data);
        }
    }

    @Override
    public int getType() {
        return 1003;
    }
}
