package app.sdk.core.common.ble.connect.event;

/**
 * Posted on the event bus when a patch's firmware update ends: the patch id and how it ended.
 */
public class OtaStatusEvent {
    public final String id;
    public final String status;

    public OtaStatusEvent(String id, String status) {
        this.id = id;
        this.status = status;
    }
}
