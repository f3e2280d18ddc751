/*
 * Builds its request through RawFrameCommand from subCommand 0x02. It completes without a result
 * only on a CONNECTED_LENGTH (7-byte) reply with 10 at index 2 and 7 at index 3; other replies,
 * null included, go to onDataParseError.
 */
package app.device.command;

import android.support.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.model.Device;

import app.protocol.base.RawFrameCommand;

public class ValueAckCommand1009 extends RawFrameCommand {
    public static int subCommand = 0x02;

    public static final int CONNECTED_LENGTH = 0x07;

    public ValueAckCommand1009(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback listener) {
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
                && (data[3] & 0xFF) == 7) {

            onComplete();

        } else {
            onDataParseError(data);
        }
    }

    @Override
    public int getType() {
        return 1009;
    }
}
