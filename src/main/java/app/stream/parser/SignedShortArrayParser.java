/*
 * Splits the bytes into pairs, first byte high, and decodes each pair as a signed 16-bit value; an
 * odd trailing byte is ignored.
 */
package app.stream.parser;

public class SignedShortArrayParser implements Parser {

    @Override
    public int[] parse(byte[] ecgBytes) {
        int[] ecgvalues = new int[ecgBytes.length / 2];
        for (int index = 0; index < ecgvalues.length; index++) {
            byte hight = ecgBytes[index * 2];
            byte low = ecgBytes[index * 2 + 1];
            int ecg = decodeInt16(hight, low);
            ecgvalues[index] = ecg;
        }
        return ecgvalues;
    }

    public static int decodeInt16(byte hight, byte low) {
        // big-endian 16-bit two's complement
        int ecg = ((hight & 0xff) << 8) | (low & 0xff);
        // A value above 32767 has the sign bit set; for example, 0xFF 0xFE gives 65534 - 65536 =
        // -2.
        if (ecg > 32767) {
            ecg = ecg - 65536;
        }
        return ecg;
    }
}
