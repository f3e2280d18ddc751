package app.sdk.core.error;

/**
 * A patch packet that cannot be decoded (unknown header, bad layout).
 */
public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
