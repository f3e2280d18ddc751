/*
 * Lays out one 0x30 sample spread over frames with sequence numbers 0 to 29, and maps each frame's
 * bytes to named fields.
 */
package vital.protocol.frame;

import com.brirotro.sdk.model.Device;

import app.stream.host.ParseHost.Callback2;
import app.stream.parser.Motion3ByteParser;
import app.stream.parser.ParserRegistry;

public class Protocol0x30 extends AbstractProtocol {

    public final static int HEADERS[] = {0x30}; // ecg+acc
    public final static String HEADER_NAME = "0x30";
    public static final int TAIL_SN = 29;

    public Protocol0x30(Device device, CommandScheduler scheduler, Callback2 listener) {
        super(device, scheduler, listener);
    }

    @Override
    public void registerParsers(ParserRegistry parsers) {
        super.registerParsers(parsers);
        // acc uses a three-byte motion parser for this protocol.
        parsers.register("acc", new Motion3ByteParser());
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
        return (frame[1] & 0xFF) == 0x00;
    }

    @Override
    public void parseFrame(byte[] frame) {
        int index = frame[1] & 0xFF;
        if (index == 0x00) {
            appendField("seconds", frame, 2, 4);
            // leadOn and activity both receive byte 6, each handed to its own parser.
            appendField("leadOn", frame, 6, 1);
            appendField("activity", frame, 6, 1);
            appendField("rri", frame, 7, 10);
            appendField("acc", frame, 17, 3);
            // crc16_bytes collects the CRC input: bytes 2 to 19 of frames 0 to 28.
            appendField("crc16_bytes", frame, 2, 18);
        } else if (index == 1) { // acc + ecg
            appendField("acc", frame, 2, 12);
            appendField("ecg", frame, 14, 6);
            appendField("crc16_bytes", frame, 2, 18);
        } else if (2 <= index && index <= 28) { // ecg
            // With frame 1's 6 bytes, 27 such frames give ecg 6 + 27 × 18 = 492 bytes; acc totals
            // 3 + 12 + 8 = 23 bytes.
            appendField("ecg", frame, 2, 18);
            appendField("crc16_bytes", frame, 2, 18);
        } else if (index == TAIL_SN) {
            appendField("acc", frame, 2, 8);
            appendField("millis", frame, 10, 2);
            appendField("HR", frame, 12, 2);
            appendField("crc16_fw", frame, 14, 2);
            // The tail contributes only bytes 2 to 13, leaving out the firmware CRC at 14 and 15.
            appendField("crc16_bytes", frame, 2, 12);
        }
    }

    @Override
    public String getName() {
        return HEADER_NAME;
    }
}
