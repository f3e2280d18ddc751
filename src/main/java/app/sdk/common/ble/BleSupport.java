/*
 * Declares an empty class with no fields, methods or behavior.
 */
package app.sdk.common.ble;

public class BleSupport {
}
