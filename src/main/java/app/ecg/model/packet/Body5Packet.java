package app.ecg.model.packet;

/** Sub index 0 of type 0x41: the header fields again and nine motion bytes. */
public class Body5Packet extends Packet {
    public long time;
    public int count;
    public boolean leadOn;
    public int value;
    public byte[] ecg;

    public Body5Packet() {
        super(PacketType.BODY_5);
    }
}
