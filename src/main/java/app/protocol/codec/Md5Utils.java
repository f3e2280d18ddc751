package app.protocol.codec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class Md5Utils {
    /**
     * Computes an MD5 digest of the string and returns the 12 bytes around its center.
     * Does not handle null strings.
     *
     * @return byte array of size 12, an empty array if the digest is shorter,
     * or null if MD5 is unavailable
     */
    public static byte[] md5Truncated(String bytes) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            return null;
        }
        md.update(bytes.getBytes());
        byte[] bArray = md.digest();
        final int length = bArray.length;

        // MD5 digests are 16 bytes, so this branch always runs and returns indices 2 through 13.
        if (length >= 12) {
            int halfFloorLength = length / 2;
            return Arrays.copyOfRange(bArray, halfFloorLength - 6, halfFloorLength + 6);
        }
        return ByteUtils.EMPTY;
    }
}
