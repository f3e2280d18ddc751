/*
 * Carries one scanner callback as an event name plus only the fields that kind uses. Each factory
 * sets its own fields and leaves the rest at defaults: a null scanResult, code 0 and a null
 * message.
 */
package scan.event;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class ScanEvent {

    public static final String EVENT_START = "ON_START";
    public static final String EVENT_SCAN_RESULT = "ON_SCAN_RESULT";
    public static final String EVENT_STOP = "ON_STOP";
    public static final String EVENT_ERROR = "ON_ERROR";

    public ScanResult scanResult;
    public int code;
    public String message;
    /**
     * Holds one of the four EVENT_ constants, which tells a reader which other fields are
     * meaningful.
     */
    public String event;

    public static ScanEvent createStartEvent() {
        ScanEvent event = new ScanEvent();
        event.event = EVENT_START;
        return event;
    }

    public static ScanEvent createStopEvent() {
        ScanEvent event = new ScanEvent();
        event.event = EVENT_STOP;
        return event;
    }

    @Override
    public String toString() {
        // The scan result is printed under the label "device", and unset fields appear as null or
        // 0.
        return "ScanEvent{" +
                "device=" + scanResult +
                ", event='" + event + '\'' +
                ", code=" + code +
                ", msg='" + message + '\'' +
                '}';
    }

    public static ScanEvent createScanResultEvent(ScanResult scanResult) {
        ScanEvent event = new ScanEvent();
        event.scanResult = scanResult;
        event.event = EVENT_SCAN_RESULT;
        return event;
    }

    /**
     * Only error events fill code and message, so those fields stay 0 and null on every other
     * kind.
     */
    public static ScanEvent createErrorEvent(int code, String msg) {
        ScanEvent event = new ScanEvent();
        event.event = EVENT_ERROR;
        event.code = code;
        event.message = msg;
        return event;
    }
}
