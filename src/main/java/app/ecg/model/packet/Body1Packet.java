package app.ecg.model.packet;

/** Sub indexes 0x01-0x1b of type 0x40: nine ECG samples each. */
public class Body1Packet extends Packet {
    public int[] ecg;

    public Body1Packet() {
        super(PacketType.BODY_1);
    }
}
