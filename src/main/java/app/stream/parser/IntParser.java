/*
 * Converts the whole array into a single int with ByteUtils.bytesToIntPadded.
 */
package app.stream.parser;

import app.protocol.codec.ByteUtils;

public class IntParser implements Parser {
    @Override
    public Integer parse(byte[] data) {
        return ByteUtils.bytesToIntPadded(data);
    }
}
