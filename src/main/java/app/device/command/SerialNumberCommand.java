/*
 * Requests the serial number and, on a nineteen-byte reply with byte 2 equal to 0x0c, returns it
 * as a string under the key "sn".
 */
package app.device.command;

import android.support.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;

import app.protocol.codec.ByteUtils;

import java.util.HashMap;
import java.util.Map;

public class SerialNumberCommand extends RealCommand{

    public SerialNumberCommand(@NonNull Device device, @NonNull CommandRequest commandRequest, @NonNull Callback callback) {
        super(device, commandRequest, callback);
    }

    @Override
    public byte[] getRequestData() {
        int[] data = new int[5];
        data[0] = 0xff;
        data[1] = 0xfe;
        data[2] = 0x0b;
        initCheckSum(data);
        return ByteUtils.fromHexInts(data);
    }

    @Override
    public void onResponse(byte[] data) {
        if (data != null && data.length == 19 && (data[2] & 0xff) == 0x0c) {
            Map<String, Object> result = new HashMap<>();
            StringBuilder sn = new StringBuilder();
            // Reads the fourteen bytes at indexes 3 to 16 and casts each byte straight to a char.
            for (int i = 3; i < 17; i++) {
                // Zero bytes are dropped wherever they occur, not only as trailing padding, so the
                // bytes 'A', 0, 'B' yield "AB".
                if (data[i] != 0) {
                    sn.append((char) data[i]);
                }
            }
            result.put("sn", sn.toString());
            // If all fourteen bytes are zero, the result holds an empty string.
            onComplete(result);
        } else {
            onDataParseError(data);
        }
    }

    @Override
    public int getType() {
        return 1015;
    }
}
