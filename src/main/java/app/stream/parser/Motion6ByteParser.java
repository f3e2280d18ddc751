/*
 * Decodes 6-byte groups into Motion x, y and z values. For each axis, the byte at the odd offset
 * is passed to decodeAxis as high and the byte before it as low. Bytes beyond the last full group
 * of six are dropped.
 */
package app.stream.parser;

import app.protocol.codec.ByteUtils;

import com.brirotro.sdk.model.Motion;

public class Motion6ByteParser implements Parser {

    @Override
    public Motion[] parse(byte[] data) {
        Motion[] motions = new Motion[data.length / 6];
        for (int index = 0; index < motions.length; index++) {
            int x = 0, y = 0, z = 0;
            int offset = index * 6;
            x = decodeAxis(data[1 + offset], data[offset]);
            y = decodeAxis(data[3 + offset], data[2 + offset]);
            z = decodeAxis(data[5 + offset], data[4 + offset]);
            Motion motion = new Motion(x, y, z);
            motions[index] = motion;
        }
        return motions;
    }

    /**
     * Treats the pair as a 14-bit two's-complement value: when the high byte is 0x20 or more, the
     * result becomes -((0x3FFF - result) + 1), which equals result - 0x4000. For example, 0x3FFF
     * gives -1 and 0x2000 gives -8192.
     */
    public static int decodeAxis(byte high, byte low) {
        int result = ByteUtils.bytesToIntPadded(high, low);
        if (ByteUtils.byteToInt(high) >= 0x20) {
            result = -1 * ((ByteUtils.bytesToIntPadded(ByteUtils.hexStringToBytes("3FFF")) - result) + 1);
        }
        return result;
    }

}
