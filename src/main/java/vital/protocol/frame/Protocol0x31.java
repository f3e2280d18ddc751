/*
 * Lays out one 0x31 sample over frames 0 to 16. The head and frame 1 match 0x30, but the ECG run
 * is shorter and the tail holds only the firmware CRC.
 */
package vital.protocol.frame;

import com.brirotro.sdk.model.Device;

import app.stream.host.ParseHost.Callback2;
import app.stream.parser.Motion3ByteParser;
import app.stream.parser.ParserRegistry;

public class Protocol0x31 extends AbstractProtocol {

    public final static int HEADERS[] = {0x31};
    public final static String HEADER_NAME = "0x31";
    public static final int TAIL_SN = 16;

    public Protocol0x31(Device device, CommandScheduler scheduler, Callback2 listener) {
        super(device, scheduler, listener);
    }

    @Override
    public void registerParsers(ParserRegistry parsers) {
        super.registerParsers(parsers);
        // acc uses the three-byte motion parser.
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
        } else if (2 <= index && index <= 14) {
            // ecg totals 6 + 13 × 18 + 16 = 256 bytes across frames 1 to 15; acc is 3 + 12 = 15
            // bytes.
            appendField("ecg", frame, 2, 18);
            appendField("crc16_bytes", frame, 2, 18);
        } else if (index == 15) {
            appendField("ecg", frame, 2, 16);
            // millis sits in frame 15 here; no frame supplies HR, so the parsed map has no HR key.
            appendField("millis", frame, 18, 2);
            appendField("crc16_bytes", frame, 2, 18);
        } else if (index == TAIL_SN) {
            // The tail adds nothing to crc16_bytes, so the CRC input is bytes 2 to 19 of frames 0
            // to 15.
            appendField("crc16_fw", frame, 2, 2);
        }
    }

    @Override
    public String getName() {
        return HEADER_NAME;
    }
}
