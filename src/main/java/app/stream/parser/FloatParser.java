/*
 * Joins the first two bytes into one int with ByteUtils and widens it to float.
 */
package app.stream.parser;

import app.protocol.codec.ByteUtils;

public class FloatParser implements Parser {
    @Override
    public Float parse(byte[] data) {
        int intValue = ByteUtils.bytesToIntPadded(data[0], data[1]);
        return intValue * 1.0f;
    }
}
