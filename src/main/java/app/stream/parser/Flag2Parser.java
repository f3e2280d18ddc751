/*
 * Reads bit 1 (mask 0x02) of the first byte, so 0x02 and 0x03 both give true.
 */
package app.stream.parser;

public class Flag2Parser implements Parser {
    @Override
    public Boolean parse(byte[] data) {
        return (data[0] & 0x02) == 2;
    }
}
