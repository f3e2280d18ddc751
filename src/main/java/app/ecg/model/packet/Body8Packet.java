package app.ecg.model.packet;

/** Sub indexes 0xa7-0xe2 of type 0x41: 18 motion-time bytes each. */
public class Body8Packet extends Packet {
    public byte[] motion;

    public Body8Packet() {
        super(PacketType.BODY_8);
    }
}
