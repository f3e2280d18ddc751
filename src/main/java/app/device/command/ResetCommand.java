/*
 * Builds the fixed frame 0xFF, 0xFE, 0x09, 0x00, 0x00 and passes it through initCheckSum before
 * conversion. It completes without a result only on a 7-byte reply with 10 (0x0A) at index 2 and
 * 12 (0x0C) at index 3; these decimal literals equal the hex values used elsewhere.
 */
package app.device.command;

import android.support.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;

import app.protocol.codec.ByteUtils;

public class ResetCommand extends RealCommand {

    public ResetCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback listener) {
        super(device, request, listener);
    }

    @Override
    public byte[] getRequestData() {
        int[] request = new int[]{0xFF, 0xFE, 0x09, 0x00, 0x00};
        initCheckSum(request);

        return ByteUtils.fromHexInts(request);
    }

    @Override
    public void onResponse(byte[] data) {
        if (data != null
                && data.length == 0x07
                && (data[2] & 0xFF) == 10
                && (data[3] & 0xFF) == 12) {

            onComplete();

        } else {
            onDataParseError(data);
        }
    }

    @Override
    public int getType() {
        return 1013;
    }
}
