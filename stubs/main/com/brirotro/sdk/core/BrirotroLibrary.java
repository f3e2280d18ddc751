// Stands in for the SDK's native library (libbrirotro): AES-128 packet decryption done with
// javax.crypto, and a plain RR-irregularity rule in place of the native AFib model.
package com.brirotro.sdk.core;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BrirotroLibrary {
    private static volatile byte[] key;

    /**
     * Keys the cipher from the patch's serial and 2-character hardware version, as
     * ble.manager.DeviceKeyUtil does: the serial without its "Vitalscout_"/"ECGRec_" prefix, cut
     * or zero-padded to 14 bytes, then the hardware version.
     */
    public static void aes128_init(String serial, String hwVersion) {
        String name = serial == null ? "" : serial;
        if (name.startsWith("Vitalscout_")) {
            name = name.replace("Vitalscout_", "");
        } else {
            name = name.replace("ECGRec_", "");
        }
        byte[] seed = new byte[16];
        byte[] nameBytes = name.getBytes();
        System.arraycopy(nameBytes, 0, seed, 0, Math.min(14, nameBytes.length));
        if (hwVersion != null) {
            byte[] hw = hwVersion.getBytes();
            System.arraycopy(hw, 0, seed, 14, Math.min(2, hw.length));
        }
        key = seed;
    }

    /**
     * Decrypts bytes 2-17 of a 20-byte packet (AES/ECB, no padding); the header, sequence byte and
     * the last two bytes stay as they are. Any other length comes back unchanged.
     */
    public static byte[] aes128_Decrypt(byte[] data) {
        if (data == null || data.length != 20 || key == null) {
            return data;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] body = cipher.doFinal(data, 2, 16);
            byte[] result = data.clone();
            System.arraycopy(body, 0, result, 2, 16);
            return result;
        } catch (Exception e) {
            return data;
        }
    }

    /**
     * 1 (AFib) when the RR intervals (seconds) are irregular: the mean successive difference is
     * over 15% of the mean interval. 0 otherwise, or for fewer than two intervals.
     */
    public static int afib_predict(double[] rris) {
        if (rris == null || rris.length < 2) {
            return 0;
        }
        double sum = 0;
        double diff = 0;
        for (int i = 0; i < rris.length; i++) {
            sum += rris[i];
            if (i > 0) {
                diff += Math.abs(rris[i] - rris[i - 1]);
            }
        }
        double mean = sum / rris.length;
        if (mean <= 0) {
            return 0;
        }
        return diff / (rris.length - 1) > 0.15 * mean ? 1 : 0;
    }
}
