package app.ecg.model.packet;

/** Sub indexes 0x1d-0xe2 of type 0x40: 18 motion bytes each. */
public class Body3Packet extends Packet {
    public byte[] ecg;

    public Body3Packet() {
        super(PacketType.BODY_3);
    }
}
