/*
 * Lays out one 0x35 sample over frames 0 to 223: a head with time and RR data, then acc samples,
 * acc timing bytes and ECG in fixed sequence ranges. acc is decoded not by the registry but by
 * AccParser, from three collected fields, in the parseFields override.
 */
package vital.protocol.frame;

import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.Motion;

import app.stream.host.ParseHost.Callback2;
import app.stream.parser.AccParser;
import app.stream.parser.ParserRegistry;

import java.util.Map;

public class Protocol0x35 extends AbstractProtocol {

    public final static int HEADERS[] = {0x35}; // ecg + acc
    public final static String HEADER_NAME = "0x35";
    /**
     * Head and tail are sequence numbers 0 and 223, so a complete set is 224 frames.
     */
    public static final int TAIL_SN = 223;

    public Protocol0x35(Device device, CommandScheduler scheduler, Callback2 listener) {
        super(device, scheduler, listener);
    }

    @Override
    public void registerParsers(ParserRegistry parsers) {
        super.registerParsers(parsers);
        // 0x35 包没有单独的 acc 解析器
        parsers.unregister("acc");
    }

    @Override
    public int[] getHeaders() {
        return HEADERS;
    }

    @Override
    public boolean isTailFrame(byte[] frame) {
        return (frame[1] & 0xFF) == TAIL_SN;
    }

    @Override
    public boolean isHeadFrame(byte[] frame) {
        return (frame[1] & 0xFF) == 0;
    }

    @Override
    public Map<String, Object> parseFields(Map<String, byte[]> fieldBytesMap) {
        // The base pass still runs for every key, including acc, acc_length and acc_times; the
        // AccParser result then replaces acc when non-null.
        Map<String, Object> result = super.parseFields(fieldBytesMap);

        byte[] accTimeBytes = fieldBytesMap.get("acc");
        byte[] accCountBytes = fieldBytesMap.get("acc_length");
        byte[] accDeltaBytes = fieldBytesMap.get("acc_times");

        Motion[] motions = AccParser.parseAccBytes(accTimeBytes, accCountBytes, accDeltaBytes);
        if (motions != null) {
            result.put("acc", motions);
        }

        return result;
    }

    @Override
    public void parseFrame(byte[] frame) {
        int index = frame[1] & 0xFF;
        if (index == 0) {
            // No frame supplies HR or activity for this protocol.
            appendField("seconds", frame, 2, 4);
            appendField("millis", frame, 6, 2);
            appendField("leadOn", frame, 8, 1);
            appendField("rri", frame, 9, 10);
            // Only the 17 bytes from 2 to 18 enter the CRC input here.
            appendField("crc16_bytes", frame, 2, 17);
        } else if(index == 1) {
            appendField("acc_length", frame, 2, 2);
            appendField("acc", frame, 4, 16);
            appendField("crc16_bytes", frame, 2, 18);
        } else if(2 <= index && index <= 166) {
            // acc totals 16 + 165 × 18 + 14 = 3000 bytes over frames 1 to 167.
            appendField("acc", frame, 2, 18);
            appendField("crc16_bytes", frame, 2, 18);
        } else if(index == 167) {
            appendField("acc", frame, 2, 14);
            appendField("acc_times", frame, 16, 4);
            appendField("crc16_bytes", frame, 2, 18);
        } else if(168 <= index && index <= 195) {
            // Frame 195 carries only 10 bytes, so acc_times totals 4 + 27 × 18 + 10 = 500 bytes.
            int byteSize = index == 195 ? 10 : 18;
            appendField("acc_times", frame, 2, byteSize);
            appendField("crc16_bytes", frame, 2, byteSize);
        } else if(196 <= index && index <= 222) {
            // ecg totals 27 × 18 + 14 = 500 bytes over frames 196 to 223.
            appendField("ecg", frame, 2, 18);
            appendField("crc16_bytes", frame, 2, 18);
        } else if(index == 223) {
            appendField("ecg", frame, 2, 14);
            appendField("crc16_fw", frame, 16, 2);
            // Only the 14 ECG bytes go into the CRC input, not the firmware CRC at bytes 16-17.
            appendField("crc16_bytes", frame, 2, 14);
        }
    }

    @Override
    public String getName() {
        return HEADER_NAME;
    }
}
