/*
 * Static helpers for the byte arrays of the codec layer: copying and slicing, prefix and equality
 * checks, padding and trimming, hex text, and converting between bytes and shorts, ints, longs and
 * chars in both byte orders. Every method is stateless and works only on its arguments. Several
 * readers (bytesToShort, bytesToIntBE, longFromBytesLE, readFirstByte) first call reverse and then
 * index the reversed copy, so they count positions from the end of the input. The shared EMPTY
 * array is what several methods return for empty results.
 */
package app.protocol.codec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Description: Byte Utils
 */
public class ByteUtils {
    /**
     * Shared zero-length array returned by nullToEmpty, trimLeading and trimTrailing; having no
     * elements, it cannot be changed by any caller.
     */
    public final static byte[] EMPTY = new byte[0];
    public final static int MASK_BYTE = 0xFF;

    public static boolean isEmpty(final byte[] a) {
        return a == null || a.length == 0;
    }

    /**
     * A null input yields the shared EMPTY instance, not a new array.
     */
    public static byte[] nullToEmpty(byte[] a) {
        return a == null ? EMPTY : a;
    }

    /**
     * System.arraycopy throws IndexOutOfBoundsException when offset or length runs past the
     * source.
     */
    public static byte[] copyBytes(final byte[] bytes, final int offset, final int length) {
        byte[] copied = new byte[length];
        System.arraycopy(bytes, offset, copied, 0, length);
        return copied;
    }

    /**
     * from equal to bytes.length gives an empty copy; a larger from gives a negative length and
     * throws.
     */
    public static byte[] subArrayFrom(final byte[] bytes, final int from) {
        return copyBytes(bytes, from, bytes.length - from);
    }

    /**
     * Both indices are inclusive and must lie inside the array, so subArray({1,2,3,4}, 1, 2) gives
     * {2,3}; any bad index or beg > end returns null instead of throwing.
     */
    public static byte[] subArray(final byte[] array, int beg, int end) {
        if (array == null) {
            return null;
        }
        if (beg < 0 || beg >= array.length || end < 0 || end >= array.length) {
            return null;
        }
        if (beg > end) {
            return null;
        }
        byte[] copy = new byte[end - beg + 1];
        for (int i = beg; i <= end; i++) {
            copy[i - beg] = array[i];
        }
        return copy;
    }

    /**
     * Masking undoes sign extension, so (byte) 0xF0 becomes 240 rather than -16; toUnsignedInt and
     * byteToUnsignedInt compute the same value.
     */
    public static int byteToInt(byte b) {
        return b & MASK_BYTE;
    }

    public static long byteToUnsignedLong(byte b) {
        return b & 0xFFL;
    }

    /**
     * For example, -1 becomes 4294967295.
     */
    public static long intToUnsignedLong(int i) {
        return i & 0xFFFFFFFFL;
    }

    public static int toUnsignedInt(byte b) {
        return b & 0xFF;
    }

    public static int byteToUnsignedInt(byte b) {
        return b & 0xFF;
    }

    public static int shortToUnsignedInt(short x) {
        return x & 0xFFFF;
    }


    /**
     * Copies until either array runs out, so a short destination silently truncates; sourceStart
     * is not range-checked, and a negative value throws.
     */
    public static void copyInto(byte[] destination, byte[] source,
                                int destinationStart, int sourceStart) {
        if (destination == null || source == null || destinationStart < 0) {
            return;
        }
        int sINd = sourceStart;
        int dINd = destinationStart;
        while (sINd < source.length && dINd < destination.length) {
            destination[dINd++] = source[sINd++];
        }
    }

    /**
     * Compares the first min(ar.length, prefix.length) bytes. Neither array may be null.
     *
     * @param ar     byte[] to check
     * @param prefix byte[] to check prefixing against
     * @return true if both arrays share the same leading bytes
     */
    public static boolean commonPrefixEquals(final byte[] ar, final byte[] prefix) {
        int prefixLen = Math.min(ar.length, prefix.length);
        return hasCommonPrefix(ar, prefix, prefixLen);
    }

    /**
     * The same reference, including two nulls, counts as a match before any length check.
     */
    public static boolean hasCommonPrefix(final byte[] ar, final byte[] other, final int prefixLength) {
        if (ar == other)
            return true;
        if (ar == null || other == null || ar.length < prefixLength || other.length < prefixLength) {
            return false;
        }
        for (int i = 0; i < prefixLength; i++) {
            if (ar[i] != other[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares two byte arrays element by element.
     *
     * @param ar   If only one is null, or the arrays are not the same length, return false
     * @param that byte[] to check equality against
     * @return true if both are null or the byte arrays are equal
     */
    public static boolean equals(final byte[] ar, final byte[] that) {
        if (ar == null && that == null) {
            return true;
        }
        if (ar == null || that == null) {
            return false;
        }
        int length = ar.length;
        if (length != that.length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (ar[i] != that[i]) {
                return false;
            }
        }
        return true;
    }


    /**
     * Right-aligns the input and fills the left with filler, so ({0x05}, 3, 0) gives {0,0,5};
     * input already long enough comes back as the same array, and null input becomes all filler.
     */
    public static byte[] padLeft(byte[] ar, int lengthInclusive, byte filler) {
        int length = ar != null ? ar.length : 0;
        if (length < lengthInclusive) {
            byte[] newAr = new byte[lengthInclusive];
            // Both cursors walk from the right end; once sINd drops below zero, the remaining left
            // positions take the filler.
            int dINd = lengthInclusive - 1;
            int sINd = length - 1;
            while (dINd >= 0) {

                if (sINd >= 0) {
                    newAr[dINd] = ar[sINd];
                } else {
                    newAr[dINd] = filler;
                }
                dINd--;
                sINd--;
            }

            return newAr;
        }
        return ar;
    }

    /**
     * Null and empty arrays return true, because the loop never runs.
     */
    public static boolean isAllOnes(final byte[] ar) {
        int length = ar != null ? ar.length : 0;
        for (int i = 0; i < length; i++) {
            if (byteToUnsignedInt(ar[i]) != 0xFF) {
                return false;
            }
        }
        return true;
    }

    /**
     * The regular java toString Object methods renders very unreadable output
     * this gives a readable format.
     *
     * @param bytes byte[] to print
     * @return string buffer with bytes in hex
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Null and empty input both give "", with upper-case pairs and no separator otherwise.
        if (isEmpty(bytes)) {
            return sb.toString();
        }

        for (int i = 0; i < bytes.length; i++) {
            sb.append(String.format("%02X", bytes[i]));
        }

        return sb.toString();
    }

    /**
     * Lower-case hex with the bytes separated by "-", or "null" for a null array.
     *
     * @param bytes byte[] to print
     * @return hex string such as "0a-ff-10"
     */
    public static String bytesToHexDashed(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & MASK_BYTE);
            if (hex.length() <= 1) {
                hex = "0" + hex;
            }
            sb.append(hex);
            if (i != bytes.length - 1) {
                sb.append("-");
            }
        }
        return sb.toString();
    }

    /**
     * Joins the hex forms of the ints and parses the result back into bytes.
     *
     * @param nums int[]
     * @return byte[]
     */
    public static byte[] fromHexInts(int[] nums) {
        // Each int adds its hex digits, with single digits padded to two, so {1, 0x2A} gives
        // "012a" and then {0x01, 0x2A}; ints above 0xFF add more than two digits.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < nums.length; i++) {
            String hexString = Integer.toHexString(nums[i]);
            if (hexString.length() == 1) {
                hexString = "0" + hexString;
            }
            builder.append(hexString);
        }
        String hexMe = builder.toString() + "";
        return hexStringToBytes(hexMe);
    }


    public static byte[] hexStringToBytes(String hexAddress) {
        int len = hexAddress.length();
        // An odd length rounds up: the last character is parsed alone, so "abc" gives {0xAB,
        // 0x0C}.
        byte[] byteAddr = new byte[(len + 1) / 2];
        for (int i = 0; i < len; i += 2) {
            String s = hexAddress.substring(i, Math.min(2, len - i) + i);
            byteAddr[i / 2] = (byte) Integer.parseInt(s, 16);
        }
        return byteAddr;
    }


    /**
     * Fills the bytes least significant first and then reverses them, so 0x01020304 gives
     * {0x01,0x02,0x03,0x04}.
     */
    public static byte[] intToBytesBE(int num) {
        byte[] b = new byte[4];
        b[0] = (byte) (num & MASK_BYTE);
        b[1] = (byte) ((num >> 8) & MASK_BYTE);
        b[2] = (byte) ((num >> 16) & MASK_BYTE);
        b[3] = (byte) (num >>> 24);
        return reverse(b);
    }


    public static byte[] reverse(byte[] a) {
        int length = a.length;
        byte[] newAr = new byte[length];
        for (int i = 0; i < newAr.length; i++) {
            newAr[i] = a[(length - 1) - i];
        }
        return newAr;
    }

    /**
     * Null or empty input returns -1. Otherwise each byte is shifted by its distance from the end,
     * so {0x01, 0x02} gives 0x0102.
     */
    public static int bytesToIntBigEndian(byte... b) {
        if (b == null || b.length == 0) {
            return -1;
        }
        int result = 0;
        int length = b.length;

        for (int i = 0; i < b.length; i++) {
            int leftBitShift = (length - 1 - i) * 8;
            int bits = (b[i] & 0xFF) << leftBitShift;
            result |= bits;
        }
        return result;
    }

    /**
     * Reads four bytes of the reversed copy as little-endian, counting offset from the input's
     * end. The final mask turns the sign-extended int into an unsigned value from 0 to 4294967295.
     */
    public static long longFromBytesLE(final byte[] bytes, int offset) {
        byte[] reversed = reverse(bytes);
        int b1 = reversed[offset] & MASK_BYTE;
        int b2 = reversed[offset + 1] & MASK_BYTE;
        int b3 = reversed[offset + 2] & MASK_BYTE;
        int b4 = reversed[offset + 3] & MASK_BYTE;
        long result = b1 | (b2 << 8) | (b3 << 16) | (b4 << 24);
        return result & 0xffffffffL;
    }

    /**
     * Right-aligns up to four bytes in a zeroed buffer, so {0x01, 0x02} gives 0x0102. More than
     * four bytes makes the destination position negative, and arraycopy throws.
     */
    public static int bytesToIntPadded(byte... b) {
        if (b == null) {
            return -1;
        }
        byte[] buf = new byte[]{0, 0, 0, 0};
        System.arraycopy(b, 0, buf, buf.length - b.length, b.length);

        return ((buf[0] << 24) & 0xff000000) |
                ((buf[1] << 16) & 0xff0000) |
                ((buf[2] << 8) & 0xff00) |
                ((buf[3]) & 0xff);
    }

    /**
     * Reads the last two input bytes as big-endian, so {0x12, 0x34} gives 0x1234; fewer than two
     * bytes throws.
     */
    public static short bytesToShort(byte[] self) {
        byte[] b = reverse(self);
        short h = (short) (b[0] & MASK_BYTE);
        short l = (short) (b[1] & MASK_BYTE);
        return (short) (h | (l << 8));
    }

    /**
     * Reads the last four input bytes as big-endian: (hl << 24) >>> 8 is hl shifted left 16, and
     * the sign of ll is dropped by the shift. {0x01,0x02,0x03,0x04} gives 0x01020304.
     */
    public static int bytesToIntBE(byte[] bytes) {
        byte[] reverse = reverse(bytes);
        int h = (short) (reverse[0] & MASK_BYTE);
        int l = (short) (reverse[1] & MASK_BYTE);
        int hl = (int) (reverse[2] & MASK_BYTE);
        int ll = (int) (reverse[3]);
        int hMask = (hl << 24) >>> 8;
        int lMask = ll << 24;

        return h | (l << 8) | hMask | lMask;
    }

    /**
     * The arithmetic shift keeps the sign, but only the low two bytes are kept, so 0x1234 gives
     * {0x12, 0x34}.
     */
    public static byte[] shortToBytesBE(short num) {
        int temp = num;
        byte[] b = new byte[2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (temp & MASK_BYTE);
            temp >>= 8;
        }
        return reverse(b);
    }


    // This method converts a long to a byte array
    public static byte[] longToBytesBE(long num) {
        byte[] b = new byte[8];
        for (int i = 0; i < b.length; i++) {
            // Byte i takes bits (7 - i) * 8 upward, so the most significant byte comes first.
            int offset = (b.length - 1 - i) * 8;
            b[i] = (byte) (num >> (offset));
        }
        return b;
    }

    // This method converts an unsigned int to a byte array
    public static byte[] intToBytesLE(int num) {
        // The least significant byte comes first, so 0x01020304 gives {0x04,0x03,0x02,0x01}.
        byte[] b = new byte[4];
        int mask = 0xff;
        int temp = num;
        for (int i = 0; i < 4; i++) {
            b[i] = (byte) (temp & mask);
            temp = temp >>> 8;
        }
        return b;
    }


    public static byte[] longToBytesLE(long num) {
        byte[] b = new byte[8];
        int mask = 0xff;
        long temp = num;
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (temp & mask);
            temp = temp >>> 8;
        }
        return b;
    }

    // This method converts an unsigned short to a byte array
    public static byte[] shortToBytesLE(short num) {
        byte[] b = new byte[2];
        int mask = 0xff;
        short temp = num;
        for (int i = 0; i < 2; i++) {
            b[i] = (byte) (temp & mask);
            // The short widens to a sign-extended int before the shift, but the second pass keeps
            // only bits 8 to 15, so those bytes are unchanged.
            temp = (short) (temp >>> 8);
        }
        return b;
    }

    /**
     * The big-endian bytes, reversed and read little-endian from offset 0, give the low 32 bits as
     * unsigned: 0x100000005L returns 5.
     */
    public static long roundTripLong(long l) {
        return longFromBytesLE(longToBytesBE(l), 0);
    }

    /**
     * Encodes with UTF-8 and keeps only the first byte, which for a char above 0x7F is the lead
     * byte of a multi-byte sequence.
     */
    public static byte encodeChar(char c) {
        Charset ascii = Charset.forName("UTF-8"); //$NON-NLS-1$
        CharBuffer buf = CharBuffer.allocate(1);
        buf.put(c);
        buf.flip();
        return ascii.encode(buf).array()[0];
    }

    public static byte encodeCharUtf8(final char c) {
        Charset utf8 = Charset.forName("UTF-8");
        CharBuffer utf8Buf = CharBuffer.allocate(1);
        utf8Buf.put(c);
        utf8Buf.flip();
        return utf8.encode(utf8Buf).array()[0];
    }

    /**
     * A lone byte above 0x7F is malformed UTF-8, and Charset.decode replaces it with U+FFFD.
     */
    public static char decodeByte(final byte b) {
        Charset ascii = Charset.forName("UTF-8"); //$NON-NLS-1$
        ByteBuffer buf = ByteBuffer.allocate(1);
        buf.put(b);
        buf.flip();
        return (char) ascii.decode(buf).array()[0];
    }

    public static byte[] encodeUtf8Buffer(final char[] cs) {
        Charset utf8 = Charset.forName("UTF-8");
        CharBuffer utf8Buf = CharBuffer.allocate(cs.length);
        utf8Buf.put(cs);
        utf8Buf.flip();
        ByteBuffer encoded = utf8.encode(utf8Buf);
        // The encoder's backing array can be longer than its output, so the copy is cut to
        // limit(); encodeUtf8 below does the same thing.
        return Arrays.copyOf(encoded.array(), encoded.limit());
    }

    public static byte[] encodeUtf8(final char[] cs) {
        Charset utf8 = Charset.forName("UTF-8");
        CharBuffer cBuf = CharBuffer.allocate(cs.length);
        cBuf.put(cs);
        cBuf.flip();
        ByteBuffer encoded = utf8.encode(cBuf);
        return Arrays.copyOf(encoded.array(), encoded.limit());
    }

    public static char[] decodeUtf8(byte[] utf8ByteSequence) {
        Charset utf8 = Charset.forName("UTF-8");
        ByteBuffer bBuf = ByteBuffer.allocate(utf8ByteSequence.length);
        bBuf.put(utf8ByteSequence);
        bBuf.flip();
        CharBuffer decoded = utf8.decode(bBuf);
        return Arrays.copyOf(decoded.array(), decoded.limit());
    }

    public static char[] decodeUtf8Chars(byte[] utf8ByteSequence) {
        return decodeUtf8(utf8ByteSequence);
    }

    /**
     * Null or empty input is returned as is; if every byte equals trimByte, the shared EMPTY comes
     * back.
     */
    public static byte[] trimLeading(final byte[] b, final byte trimByte) {
        if (isEmpty(b)) {
            return b;
        }
        for (int i = 0; i < b.length; i++) {
            if (b[i] != trimByte) {
                return Arrays.copyOfRange(b, i, b.length);
            }
        }
        return EMPTY;
    }

    public static byte[] trimTrailing(final byte[] b, final byte trimByte) {
        if (isEmpty(b)) {
            return b;
        }
        for (int i = b.length - 1; i >= 0; i--) {
            if (b[i] != trimByte) {
                return Arrays.copyOfRange(b, 0, i + 1);
            }
        }
        return EMPTY;
    }

    /**
     * Null input throws; an all-zero array gives a new empty array.
     */
    public static byte[] trimTrailingZeros(final byte[] b) {
        int end = b.length - 1;
        while (end >= 0 && b[end] == 0) {
            end--;
        }
        return Arrays.copyOfRange(b, 0, end + 1);
    }

    /**
     * Because the stream reads the reversed copy, this returns the input's last byte as 0 to 255,
     * or -1 for an empty array.
     */
    public static int readFirstByte(byte[] bytes) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(reverse(bytes));
        int result = in.read();
        in.close();
        return result;
    }

    public static char[] bytesToChars(byte[] ar) {
        char[] af = new char[ar.length];
        for (int i = 0; i < af.length; i++) {
            af[i] = (char) ar[i];
        }
        return af;
    }
}
