/*
 * Writes the caller's string, read from the request params under "info", into a fixed twenty-slot
 * request. The command completes on a seven-byte reply whose bytes 2 and 3 are 0x0a and 0x0b.
 */
package app.device.command;

import android.support.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;

import app.protocol.codec.ByteUtils;

public class SetInfoCommand extends RealCommand{

    public static final int MAX_INFO_LENGTH = 15;
    public String info;
    public static final String INFO_KEY = "info";

    public SetInfoCommand(@NonNull Device device, @NonNull CommandRequest commandRequest, @NonNull Callback callback) {
        super(device, commandRequest, callback);
    }

    @Override
    public byte[] getRequestData() {
        // This cast is unchecked; isParameterOK is the method that tests this key for a String.
        info = (String) params.get(INFO_KEY);
        int[] data = new int[MAX_INFO_LENGTH + 5];
        data[0] = 0xff;
        data[1] = 0xfe;
        data[2] = 0x07;
        // The string's bytes fill slots from index 3 onward, capped at MAX_INFO_LENGTH. For "abc",
        // slots 3 to 5 are set and slots 6 to 17 stay zero, while a 20-byte string keeps only its
        // first 15 bytes.
        for (int i = 0; i < info.getBytes().length && i < MAX_INFO_LENGTH; i++) {
            data[i + 3] = ByteUtils.byteToInt(info.getBytes()[i]);
        }
        initCheckSum(data);
        return ByteUtils.fromHexInts(data);
    }

    @Override
    public boolean isParameterOK() {
        Object info = params.get(INFO_KEY);
        return checkParameterType(String.class, info, INFO_KEY);
    }

    @Override
    public void onResponse(byte[] datas) {
        if (datas != null && datas.length == 7 && (datas[2] & 0xff) == 0x0a && (datas[3] & 0xff) == 0x0b) {
            onComplete();
        } else {
            onDataParseError(datas);
        }
    }

    @Override
    public int getType() {
        return 1012;
    }
}
