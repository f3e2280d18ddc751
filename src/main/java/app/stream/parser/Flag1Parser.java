/*
 * Reads bit 0 of the first byte, so 0x01 and 0x03 both give true.
 */
package app.stream.parser;

public class Flag1Parser implements Parser {
    @Override
    public Boolean parse(byte[] data) {
        return (data[0] & 0x01) == 1;
    }
}
