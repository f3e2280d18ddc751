package app.protocol.codec;

/**
 * CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF, no reflection, no final xor), the
 * check value the patch puts at the end of its stream packets and ECG records.
 */
public class ByteCrcUtils {

    public static int crc16(byte[] bytes) {
        int crc = 0xFFFF;
        if (bytes == null) {
            return crc;
        }
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ 0x1021;
                } else {
                    crc <<= 1;
                }
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}
