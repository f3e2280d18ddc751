/*
 * Joins the first two bytes into an int and keeps the remainder modulo 1000, so 1234 gives 234.
 */
package app.stream.parser;

import app.protocol.codec.ByteUtils;

public class MillisParser implements Parser {
    @Override
    public Integer parse(byte[] data) {
        return ByteUtils.bytesToIntPadded(data[0], data[1]) % 1000;
    }
}
