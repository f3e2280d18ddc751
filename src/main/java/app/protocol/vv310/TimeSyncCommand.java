/*
 * Sends a time to the device, either the caller-supplied "time" parameter or the current time.
 * getRequestData splits it into seconds and milliseconds and packs them into an 11-slot type-0x01
 * frame. isParameterOK rejects a time that is not a Long. onResponse completes only on a 7-byte
 * reply with 0x0A at index 2 and 0x02 at index 3.
 */
package app.protocol.vv310;

import android.support.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.utils.TimeUtils;

import app.protocol.codec.ByteUtils;

public class TimeSyncCommand extends RealCommand {

    public static final String TIME_KEY = "time";

    /**
     * Holds the millisecond time most recently packed by getRequestData.
     */
    public long timestamp;

    public TimeSyncCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback callback) {
        super(device, request, callback);
    }

    @Override
    public byte[] getRequestData() {
        int[] buf = new int[11];
        if (params.get(TIME_KEY) == null) {
            timestamp = System.currentTimeMillis();
        } else {
            timestamp = (long) params.get(TIME_KEY);
        }

        buf[0] = 0xFF;
        buf[1] = 0xFE;
        buf[2] = 0x01;
        // Seconds in four bytes, then the millisecond remainder in two bytes
        byte[] bytes = TimeUtils.time2Bytes((int) (timestamp / 1000));
        byte[] mills = ByteUtils.intToBytesBE((int) (timestamp % 1000));
        buf[3] = ByteUtils.byteToInt(bytes[0]);
        buf[4] = ByteUtils.byteToInt(bytes[1]);
        buf[5] = ByteUtils.byteToInt(bytes[2]);
        buf[6] = ByteUtils.byteToInt(bytes[3]);
        buf[7] = ByteUtils.byteToInt(mills[mills.length - 2]);
        buf[8] = ByteUtils.byteToInt(mills[mills.length - 1]);
        RealCommand.initCheckSum(buf);
        return ByteUtils.fromHexInts(buf);
    }

    @Override
    public void onResponse(byte[] response) {
        if (response == null || response.length != 7 || (response[2] & 0xff) != 0x0A || (response[3] & 0xff) != 0x02) {
            onDataParseError(response);
            return;
        }

        onComplete();
    }

    @Override
    public boolean isParameterOK() {
        if (params.get(TIME_KEY) == null) {
            return true;
        }

        // A null time was already accepted above. An Integer such as 5000 fails here with error
        // 5000 because only Long passes, which matches the (long) cast in getRequestData.
        if (!Long.class.isInstance(params.get(TIME_KEY))) {
            onError(5000, "parameter must be a digit long number!");
            return false;
        }

        return true;
    }

    @Override
    public int getType() {
        return 0x3ee;
    }
}
