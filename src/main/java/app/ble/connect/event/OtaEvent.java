package app.ble.connect.event;

/**
 * A firmware update state ("OTA_START", "OTA_COMPLETE", "OTA_ERROR", "OTA_CANCEL") for one address.
 */
public class OtaEvent {
    public final String address;
    public final String state;

    public OtaEvent(String address, String state) {
        this.address = address;
        this.state = state;
    }

    @Override
    public String toString() {
        return "OtaEvent{address='" + address + "', state='" + state + "'}";
    }
}
