/*
 * Builds its request from subCommand 3 and completes without a result on either of two 7-byte
 * reply shapes; anything else goes to onDataParseError.
 */
package app.device.command;

import android.support.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.model.Device;

import app.protocol.base.FrameCommandBase;

public class SyncCommand extends FrameCommandBase {
    /**
     * Public, static and not final, so reassigning it changes the frame of every SyncCommand.
     */
    public static int subCommand = 3;

    public static final int CONNECTED_LENGTH = 0x07;

    public SyncCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback listener) {
        super(device, request, listener);
    }

    @Override
    public byte[] getRequestData() {
        return buildFrame(subCommand);
    }

    @Override
    public void onResponse(byte[] data) {
        // The first shape has 10 at index 2 and 0x01 at index 3. The second has 0x08 at index 2,
        // and index 3 is not checked.
        if ((data != null
                && data.length == CONNECTED_LENGTH
                && (data[2] & 0xFF) == 10
                && (data[3] & 0xFF) == 0x01)
                || (data != null
                && data.length == 0x07
                && (data[2]) == 0x08)) {
            onComplete();

        } else {
            onDataParseError(data);
        }
    }

    @Override
    public int getType() {
        return 1004;
    }
}
