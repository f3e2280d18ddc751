package app.protocol.codec;

/**
 * Compares firmware versions such as "1.2.1.0027" part by part as numbers, so "1.2.1.0100" is
 * newer than "1.2.1.0027". Non-digits inside a part are ignored ("V1" reads as 1), a missing part
 * counts as 0, and a null or empty version is older than any other.
 */
public class VersionComparator {

    /** Negative when v1 is older than v2, zero when equal, positive when newer. */
    public static int compare(String v1, String v2) {
        boolean empty1 = v1 == null || v1.trim().isEmpty();
        boolean empty2 = v2 == null || v2.trim().isEmpty();
        if (empty1 || empty2) {
            return (empty1 ? 0 : 1) - (empty2 ? 0 : 1);
        }
        String[] parts1 = v1.trim().split("\\.");
        String[] parts2 = v2.trim().split("\\.");
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            long n1 = i < parts1.length ? number(parts1[i]) : 0;
            long n2 = i < parts2.length ? number(parts2[i]) : 0;
            if (n1 != n2) {
                return n1 < n2 ? -1 : 1;
            }
        }
        return 0;
    }

    private static long number(String part) {
        String digits = part.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return 0;
        }
        return Long.parseLong(digits);
    }
}
