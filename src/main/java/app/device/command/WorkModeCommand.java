/*
 * Sets the device work mode from the WorkMode in the "mode" parameter and reports the mode the
 * device confirms. getRequestData writes a mode code into a six-value frame, and onResponse maps
 * the confirmation byte back to a WorkMode under "type".
 */
package app.device.command;

import android.support.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.WorkMode;

import java.util.HashMap;
import java.util.Map;

import app.protocol.codec.ByteUtils;

public class WorkModeCommand extends RealCommand {
    public static final String MODE_KEY = "mode";
    public WorkMode workMode;

    public WorkModeCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback listener) {
        super(device, request, listener);
    }

    @Override
    public byte[] getRequestData() {
        workMode = (WorkMode) params.get(MODE_KEY);
        int[] request = new int[]{0xFF, 0xFE, 0x02, 0x00, 0x00, 0x00};

        // Codes 0 to 3 go at index 3. A mode not listed leaves 0x00 there, and a null mode makes
        // the switch throw a NullPointerException.
        switch (workMode) {
            case ZERO_ECGACC:
                request[3] = 0x00;
                break;
            case ONE_RRIACC:
                request[3] = 0x01;
                break;
            case TWO_RRIECG:
                request[3] = 0x02;
                break;
            case THREE_RRI:
                request[3] = 0x03;
                break;

        }
        // Called after the switch, so the array it receives already includes the mode byte.
        initCheckSum(request);

        return ByteUtils.fromHexInts(request);
    }

    @Override
    public boolean isParameterOK() {
        return checkParameterType(WorkMode.class, params.get(MODE_KEY), MODE_KEY);
    }

    @Override
    public void onResponse(byte[] data) {
        Map<String, Object> result = new HashMap<>();
        if (data != null
                && data.length == 0x07
                && (data[2] & 0xFF) == 10) {

            // Reply codes are the request codes plus 3, so 0x05 maps back to TWO_RRIECG. Any other
            // code still completes, with an empty map.
            switch (data[3] & 0xFF) {
                case 0x03:
                    result.put("type", WorkMode.ZERO_ECGACC);
                    break;
                case 0x04:
                    result.put("type", WorkMode.ONE_RRIACC);
                    break;
                case 0x05:
                    result.put("type", WorkMode.TWO_RRIECG);
                    break;
                case 0x06:
                    result.put("type", WorkMode.THREE_RRI);
                    break;
            }
            onComplete(result);
        } else {
            onDataParseError(data);
        }
    }

    @Override
    public int getType() {
        return 2008;
    }
}
