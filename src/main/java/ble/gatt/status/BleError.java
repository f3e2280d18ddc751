/*
 * Maps a GATT status number to a readable name for log lines; any number not listed becomes
 * "UNKNOWN (n)".
 */
package ble.gatt.status;

/**
 * Names of the GATT status codes that onConnectionStateChange reports, for the log.
 */
public final class BleError {
    public static String getErrorMsg(int status) {
        switch (status) {
            case 0x00:
                return "GATT_SUCCESS";
            case 0x08:
                return "GATT_CONN_TIMEOUT";
            case 0x13:
                return "GATT_CONN_TERMINATE_PEER_USER";
            case 0x16:
                return "GATT_CONN_TERMINATE_LOCAL_HOST";
            case 0x22:
                return "GATT_CONN_LMP_TIMEOUT";
            case 0x3E:
                return "GATT_CONN_FAIL_ESTABLISH";
            case 0x85:
                return "GATT_ERROR";
            case 0x89:
                return "GATT_AUTH_FAIL";
            case 0x101:
                return "GATT_FAILURE";
            default:
                // The number is printed in decimal, so status 7 reads "UNKNOWN (7)" and an
                // unlisted hex code shows in its decimal form.
                return "UNKNOWN (" + status + ")";
        }
    }
}
