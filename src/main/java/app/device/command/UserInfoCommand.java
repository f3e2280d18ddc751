/*
 * Reads the stored user info back from the device and returns it under "userInfo" when the reply
 * is twenty bytes long with byte 2 equal to 0x0b.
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

public class UserInfoCommand extends RealCommand {

    public UserInfoCommand(@NonNull Device device, @NonNull CommandRequest
            commandRequest, @NonNull Callback
                                   callback) {
        super(device, commandRequest, callback);
    }

    @Override
    public byte[] getRequestData() {
        int[] data = new int[5];
        data[0] = 0xff;
        data[1] = 0xfe;
        data[2] = 0x08;
        initCheckSum(data);
        return ByteUtils.fromHexInts(data);
    }

    @Override
    public void onResponse(byte[] data) {
        if (data != null && data.length == 20 && (data[2] & 0xff) == 0x0b) {
            Map<String, Object> result = new HashMap<>();
            byte[] infoByteArray = new byte[15];
            // Copies the fifteen bytes at indexes 3 to 17, the same length that SetInfoCommand
            // writes.
            System.arraycopy(data, 3, infoByteArray, 0, infoByteArray.length);
            // Decodes with the platform default charset and keeps zero bytes, so a short stored
            // value comes back with trailing '\0' characters.
            String info = new String(infoByteArray);
            result.put("userInfo", info);
            onComplete(result);
        } else {
            onDataParseError(data);
        }
    }

    @Override
    public int getType() {
        return 1014;
    }
}
