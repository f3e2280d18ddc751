/*
 * Joins only the first two bytes into one int with ByteUtils; any later bytes are ignored.
 */
package app.stream.parser;

import app.protocol.codec.ByteUtils;

public class Int16Parser implements Parser {
    @Override
    public Integer parse(byte[] data) {
        return ByteUtils.bytesToIntPadded(data[0], data[1]);
    }
}
