/*
 * Sends a six-slot request and completes on a seven-byte reply whose bytes 2 and 3 are 0x0a and
 * 0x33.
 */
package app.device.command;

import android.support.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;

import app.protocol.codec.ByteUtils;

public class HighPriorityCommand extends RealCommand{

    public HighPriorityCommand(@NonNull Device device, @NonNull CommandRequest commandRequest, @NonNull Callback callback) {
        super(device, commandRequest, callback);
        // This is assigned after the super constructor returns, so HIGH replaces whatever value
        // the field held after super().
        priority = Priority.HIGH;
    }

    @Override
    public byte[] getRequestData() {
        int[] data = new int[6];
        data[0] = 0xff;
        data[1] = 0xfe;
        data[2] = 0x31;
        data[3] = 0;
        initCheckSum(data);
        return ByteUtils.fromHexInts(data);
    }

    @Override
    public void onResponse(byte[] data) {
        // A null reply, a wrong length or any other byte values go to onDataParseError.
        if (data != null && data.length == 7 && (data[2] & 0xff) == 0x0a && (data[3] & 0xff) == 0x33) {
            onComplete();
        } else {
            onDataParseError(data);
        }
    }

    @Override
    public int getType() {
        return 2002;
    }
}
