package app.ecg.model.packet;

/** Sub indexes 0x01-0xa5 of type 0x41: 18 motion bytes each. */
public class Body6Packet extends Packet {
    public byte[] ecg;

    public Body6Packet() {
        super(PacketType.BODY_6);
    }
}
