/*
 * Requests a device self-test and turns the eleven-byte reply into either a battery-info result or
 * an error code. A zero result code reads battery data through the device's connection controller,
 * obtained from BleManager.
 */
package app.device.command;

import android.support.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;

import app.ble.BleManager;
import app.protocol.codec.ByteUtils;

import java.util.HashMap;
import java.util.Map;

public class SelfTestCommand extends RealCommand{

    public SelfTestCommand(@NonNull Device device, @NonNull CommandRequest commandRequest, @NonNull Callback callback) {
        super(device, commandRequest, callback);
    }

    @Override
    public byte[] getRequestData() {
        int[] data = new int[5];
        data[0] = 0xff;
        data[1] = 0xfe;
        data[2] = 0x0e;
        initCheckSum(data);
        return ByteUtils.fromHexInts(data);
    }

    @Override
    public void onResponse(byte[] data) {
        if (data != null && data.length == 11 && data[2] == 0x09) {
            Map<String, Object> result = new HashMap<>();
            // Bytes 3 and 4 form a big-endian result code. For example, 0x00 0x02 gives 2, and
            // 0x01 0x00 gives 256.
            int resultCode = ((data[3] & 0xff) << 8) | (data[4] & 0xff);
            if (resultCode == 0) {
                byte[] rawStatusData = new byte[]{data[7], data[8]};
                // Bytes 5 and 6 are passed one by one and bytes 7 and 8 as a two-byte array. The
                // returned object is stored under "batteryInfo".
                Object status = BleManager.getInstance().getConnection(device).getController().readBatteryInfo(data[5], data[6], rawStatusData);
                result.put("batteryInfo", status);
                onComplete(result);
            } else {
                // These defaults cover any code other than 1 and 2, so the 256 from the example
                // above ends as 4013 with the unknown-failure message.
                int code = 4013;
                String msg = "selfTest unknown failure";
                switch (resultCode) {
                    case 0x02:
                        code = 4101;
                        msg = "patch flash test error";
                        break;
                    case 0x01:
                        code = 4102;
                        msg = "patch acc test error";
                        break;
                }
                onError(code, msg);
            }

        } else {
            onDataParseError(data);
        }
    }

    @Override
    public int getType() {
        return 1005;
    }
}
