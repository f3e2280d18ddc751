/*
 * Queries recording counters and parses the reply in one of two layouts, chosen per response from
 * the device's acknowledgement style and firmware version. getRequestData returns a fixed
 * five-value frame. onResponse routes to parseLegacyInfo or parseRecordInfo, and each either puts
 * its counters into a map as Long values or reports a parse error.
 */
package app.device.command;

import android.support.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.ReadHelper;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.utils.TimeUtils;

import java.util.HashMap;
import java.util.Map;

import app.protocol.codec.ByteUtils;
import app.protocol.codec.VersionComparator;

public class RecordInfoCommand extends RealCommand {
    public static final int RECORD_INFO_NEW = 0x08;
    public static final String VERSION_SUPPORT = "1.2.1.0027";

    public RecordInfoCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback listener) {
        super(device, request, listener);
    }

    private void parseRecordInfo(byte[] data) {
        if (data != null
                && data.length == 0x11
                && (data[2]) == RECORD_INFO_NEW) {
            Map<String, Object> result = new HashMap<>();
            // The 17-byte layout carries three four-byte fields, each decoded by
            // TimeUtils.bytes2Time: totalNumber at indexes 3 to 6, number at 7 to 10 and seconds
            // at 11 to 14.
            long number = TimeUtils.bytes2Time(new byte[]{data[7], data[8], data[9], data[10]});
            long totalNumber = TimeUtils.bytes2Time(new byte[]{data[3], data[4], data[5], data[6]});
            long seconds = TimeUtils.bytes2Time(new byte[]{data[11], data[12], data[13], data[14]});

            result.put("number", number);
            result.put("totalNumber", totalNumber);
            result.put("seconds", seconds);

            onComplete(result);
        } else {
            onDataParseError(data);
        }
    }


    private void parseLegacyInfo(byte[] data) {
        if (data != null
                && data.length == 0x7
                && (data[2]) == 0x08) {
            Map<String, Object> result = new HashMap<>();
            // Reads a big-endian 16-bit count: bytes 0x01, 0x2C give 300, and masking with 0xFF
            // keeps the result in 0 to 65535.
            int number = ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
            // Cast to long so that "number" holds a Long in both layouts.
            result.put("number", (long) number);

            onComplete(result);
        } else {
            onDataParseError(data);
        }
    }

    @Override
    public byte[] getRequestData() {
        int[] request = new int[]{0xFF, 0xFE, 0x0D, 0x00, 0x00};
        initCheckSum(request);

        return ByteUtils.fromHexInts(request);
    }

    @Override
    public void onResponse(byte[] data) {
        // Legacy parsing applies when the device uses old acknowledgements or when
        // VersionComparator ranks its firmware below VERSION_SUPPORT.
        if (ReadHelper.isOldAck(device) || VersionComparator.compare(device.getFwVersion(), VERSION_SUPPORT) < 0) {
            // 老数据
            parseLegacyInfo(data);
        } else {
            // 新数据
            parseRecordInfo(data);
        }
    }

    @Override
    public int getType() {
        return 1001;
    }
}
