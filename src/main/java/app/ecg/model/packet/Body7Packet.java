package app.ecg.model.packet;

/** Sub index 0xa6 of type 0x41: nine motion bytes, then the first nine motion-time bytes. */
public class Body7Packet extends Packet {
    public byte[] ecg;
    public byte[] motion;

    public Body7Packet() {
        super(PacketType.BODY_7);
    }
}
