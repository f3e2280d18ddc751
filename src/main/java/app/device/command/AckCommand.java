/*
 * Builds a five-slot request and treats the command as done on a matching reply, or as soon as the
 * write finishes on devices that ReadHelper.isOldAck accepts.
 */
package app.device.command;

import android.support.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.ReadHelper;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;

import app.protocol.codec.ByteUtils;

public class AckCommand extends RealCommand{

    public AckCommand(@NonNull Device device, @NonNull CommandRequest commandRequest, @NonNull Callback callback) {
        super(device, commandRequest, callback);
    }

    @Override
    public byte[] getRequestData() {
        int[] data = new int[5];
        data[0] = 0xff;
        data[1] = 0xfe;
        data[2] = 0x06;
        // initCheckSum is called only after the three leading values are placed, and slots 3 and 4
        // are still zero when it runs.
        initCheckSum(data);
        return ByteUtils.fromHexInts(data);
    }

    @Override
    public void onCharacterWriteComplete(byte[] data) {
        // When isOldAck is true, completion happens here, without waiting for a reply.
        if (ReadHelper.isOldAck(device)) {
            onComplete();
        }
    }

    @Override
    public void onResponse(byte[] datas) {
        // A null reply completes the command instead of being reported as a parse error.
        if (datas == null) {
            onComplete();
            return;
        }
        if (datas.length == 7 && (datas[2] & 0xff) == 0x0a && (datas[3] & 0xff) == 0x15) {
            onComplete();
        } else {
            onDataParseError(datas);
        }
    }

    @Override
    public int getType() {
        return 1007;
    }
}
