/*
 * Lays out one 0x36 sample over frames 0 to 30. Frames 0 to 28 match 0x30; frame 29 adds rwl data,
 * and a firmware CRC is split across the last two frames.
 */
package vital.protocol.frame;

import com.brirotro.sdk.model.Device;

import app.stream.host.ParseHost.Callback2;
import app.stream.parser.Motion3ByteParser;
import app.stream.parser.ParserRegistry;

public class Protocol0x36 extends AbstractProtocol {

    public final static int HEADERS[] = {0x36};
    public final static String HEADER_NAME = "0x36";
    public static final int TAIL_SN = 30;

    public Protocol0x36(Device device, CommandScheduler scheduler, Callback2 listener) {
        super(device, scheduler, listener);
    }

    @Override
    public void registerParsers(ParserRegistry parsers) {
        super.registerParsers(parsers);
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
            appendField("leadOn", frame, 6, 1);
            appendField("activity", frame, 6, 1);
            appendField("rri", frame, 7, 10);
            appendField("acc", frame, 17, 3);
            appendField("crc16_bytes", frame, 2, 18);
        } else if (index == 1) {
            appendField("acc", frame, 2, 12);
            appendField("ecg", frame, 14, 6);
            appendField("crc16_bytes", frame, 2, 18);
        } else if (2 <= index && index <= 28) {
            // ecg totals 6 + 27 × 18 = 492 bytes and acc 3 + 12 + 8 = 23 bytes, as in 0x30.
            appendField("ecg", frame, 2, 18);
            appendField("crc16_bytes", frame, 2, 18);
        } else if (index == 29) {
            appendField("acc", frame, 2, 8);
            appendField("millis", frame, 10, 2);
            appendField("HR", frame, 12, 2);
            // rwl takes 5 bytes and HR 2; this frame's CRC input stops at byte 18.
            appendField("rwl", frame, 14, 5);
            // The first byte of the two-byte firmware CRC comes from byte 19 here and the second
            // from byte 2 of frame 30, joined in arrival order by appendField.
            appendField("crc16_fw", frame, 19, 1);
            appendField("crc16_bytes", frame, 2, 17);
        } else if (index == TAIL_SN) {
            // Frame 30 adds nothing to crc16_bytes, so the CRC input is 18 + 18 + 27 × 18 + 17 =
            // 539 bytes.
            appendField("crc16_fw", frame, 2, 1);
        }
    }

    @Override
    public String getName() {
        return HEADER_NAME;
    }
}
