/*
 * Static helpers for device credentials and hex text. deriveDeviceKey turns a BLE device name into
 * a six-digit string by hashing a 20-byte seed with SHA-256. decrypt restores bytes 2 to 17 of a
 * 20-byte frame with AES in ECB mode, keyed by the device name and a two-character hardware
 * version. hexToBytes, bytesToHex, hexIndex and toHexNibble handle the byte-text conversions, and
 * hexIndex also supplies the seed's padding byte.
 */
package ble.manager;

import com.brirotro.sdk.common.utils.log.LogUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DeviceKeyUtil {
    /**
     * Strips the name prefix, appends the rest to "123456" and fixes the result at 20 bytes:
     * shorter input is padded with hexIndex('0'), which is 0, and longer input is cut to 20
     * characters. Example: "ECGRec_AB12" gives "123456AB12", 10 bytes followed by 10 zero bytes.
     */
    public static String deriveDeviceKey(String bleDeviceName) {
        String srcName;
        byte[] srcByte = new byte[20];
        String seedString = "123456";
        // replace removes every occurrence of the prefix text, not only a leading one; names with
        // neither prefix pass through whole.
        if (bleDeviceName.startsWith("Vitalscout_")) {
            srcName = bleDeviceName.replace("Vitalscout_", "");
        } else {
            srcName = bleDeviceName.replace("ECGRec_", "");
        }
        String seedString2 = seedString + srcName;
        int len = seedString2.getBytes().length;
        if (len < 20) {
            System.arraycopy(seedString2.getBytes(), 0, srcByte, 0, len);
            while (len < 20) {
                srcByte[len] = hexIndex('0');
                len++;
            }
        } else if (len == 20) {
            srcByte = seedString2.getBytes();
        } else {
            srcByte = seedString2.substring(0, 20).getBytes();
        }
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.update(srcByte);
        byte[] sha256 = md.digest();
        String retStr = "";
        // Only the first 6 digest bytes are used, each giving one decimal digit through
        // toHexNibble, so the result is always 6 characters from 0 to 9.
        for (int i = 0; i < 6; i++) {
            retStr = retStr + toHexNibble(Byte.valueOf(sha256[i]));
        }
        return retStr;
    }

    /**
     * Uppercases first because hexIndex only knows uppercase digits. Each character pair forms one
     * byte, high nibble first, and an odd trailing character is ignored. Example: "0a1F" gives
     * {0x0A, 0x1F}; null or "" gives null.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.equals("")) {
            return null;
        }
        String hex2 = hex.toUpperCase();
        int len = hex2.length() / 2;
        char[] hexChars = hex2.toCharArray();
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) ((hexIndex(hexChars[i * 2]) << 4) | hexIndex(hexChars[(i * 2) + 1]));
        }
        return bytes;
    }

    /**
     * Keeps the low 4 bits and folds 10 to 15 onto 5 to 0 through 15 - val, so the result is one
     * decimal digit. Example: byte 0x3C has low nibble 12, which gives 3.
     */
    public static int toHexNibble(Byte nibble) {
        int val = nibble.byteValue() & 15;
        return val >= 10 ? 15 - val : val;
    }

    /**
     * Two lowercase digits per byte, zero-padded; for example {0x0A, (byte) 0xFF} gives "0aff".
     * Null or empty input gives null rather than "".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder("");
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xff);
            if (hex.length() < 2) {
                hexString.append(0);
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * Returns the position in the uppercase hex digits; lowercase letters and any other characters
     * give -1.
     */
    public static byte hexIndex(char hex) {
        return (byte) "0123456789ABCDEF".indexOf(hex);
    }

    /**
     * Returns null unless the frame has 20 bytes and hwVersion has 2 characters. Otherwise it
     * decrypts bytes 2 to 17 as one AES block, writes them back into the same array and returns
     * it, leaving bytes 0-1 and 18-19 as received.
     */
    public static byte[] decrypt(byte[] encryptedData, String bleDeviceName, String hwVersion) {
        String doubleString;
        byte[] key;
        if (encryptedData.length != 20) {
            LogUtils.e("Illegal decrypt raw data length ");
            return null;
        } else if (hwVersion == null || hwVersion.length() != 2) {
            LogUtils.e("Illegal decrypt HW version parameter");
            return null;
        } else {
            byte[] body = new byte[16];
            System.arraycopy(encryptedData, 2, body, 0, 16);
            byte[] seedString = new byte[16];
            if (bleDeviceName.startsWith("Vitalscout_")) {
                doubleString = bleDeviceName.replace("Vitalscout_", "");
            } else {
                doubleString = bleDeviceName.replace("ECGRec_", "");
            }
            // The key is 16 bytes: up to 14 bytes of the stripped name, zero-padded, then the 2
            // hardware-version bytes. Example: "Vitalscout_AB12" with "01" gives A, B, 1, 2, ten
            // zero bytes, then '0' and '1'.
            byte[] srcByte = new byte[16];
            int len = doubleString.getBytes().length;
            if (len < 14) {
                System.arraycopy(doubleString.getBytes(), 0, seedString, 0, len);
                while (len < 14) {
                    seedString[len] = 0;
                    len++;
                }
                System.arraycopy(hwVersion.getBytes(), 0, seedString, 14, 2);
                key = seedString;
            } else if (doubleString.length() == 14) {
                key = (doubleString + hwVersion).getBytes();
            } else {
                key = (doubleString.substring(0, 14) + hwVersion).getBytes();
            }
            try {
                SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
                Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                // Mode 2 is Cipher.DECRYPT_MODE; NoPadding fits because the body is exactly one
                // 16-byte block.
                cipher.init(2, aesKey);
                srcByte = cipher.doFinal(body);
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.arraycopy(srcByte, 0, encryptedData, 2, 16);
            return encryptedData;
        }
    }
}
