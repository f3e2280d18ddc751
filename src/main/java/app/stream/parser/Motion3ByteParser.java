/*
 * Splits the array into 3-byte groups and makes one Motion from each group as x, y and z. Leftover
 * bytes are dropped, so 7 bytes give 2 motions.
 */
package app.stream.parser;

import com.brirotro.sdk.model.Motion;

public class Motion3ByteParser implements Parser {

    @Override
    public Motion[] parse(byte[] data) {
        Motion[] motions = new Motion[data.length / 3];
        for (int index = 0; index < motions.length; index++) {
            int offset = index * 3;
            Motion motion = new Motion(data[offset], data[offset + 1], data[offset + 2]);
            motions[index] = motion;
        }
        return motions;
    }
}
