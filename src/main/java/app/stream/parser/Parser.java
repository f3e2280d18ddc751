/*
 * Single-method contract that turns one raw byte field into a decoded value.
 */
package app.stream.parser;

public interface Parser {
    Object parse(byte[] data);
}
