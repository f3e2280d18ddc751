/*
 * Reads big-endian byte pairs as unsigned 16-bit values from 0 to 65535; for example, 0xFF 0xFE
 * gives 65534. An odd last byte is dropped.
 */
package app.stream.parser;

public class UnsignedShortArrayParser implements Parser {

    @Override
    public int[] parse(byte[] bytes) {
        int[] result = new int[bytes.length / 2];
        for (int i = 0; i < result.length; i++) {
            int high = (bytes[2 * i] & 0x00FF) << 8;
            int low = 0x00FF & bytes[2 * i + 1];
            result[i] = high | low;
        }
        return result;
    }

}
