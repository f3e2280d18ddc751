package app.protocol.codec;

/**
 * Description: ascii工具类
 */
public class AsciiUtils {

    /**
     * Returns whether the given {@code String} is comprised of all ASCII chars.
     */
    public static boolean isAscii(String s) {
        // A null string throws. An empty string counts as ASCII.
        for (char c : s.toCharArray()) {
            if (!isAscii(c))
                return false;
        }
        return true;
    }

    /**
     * Returns whether the given {@code char} is an ASCII char.
     * ASCII chars have code points in the range 0x00-0x7F.
     */
    public static boolean isAscii(char c) {
        // char is unsigned, so only the upper bound needs checking.
        return c <= 0x7f;
    }

}
