/*
 * Returns the CRC-16 of the whole array, computed by ByteCrcUtils.
 */
package app.stream.parser;

import app.protocol.codec.ByteCrcUtils;

public class CrcParser implements Parser {
    @Override
    public Integer parse(byte[] data) {
        return ByteCrcUtils.crc16(data);
    }
}
