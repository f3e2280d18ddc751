package app.ecg.model.packet;

/** Sub index 0 of type 0x40: record time, sample count, lead state and five RR intervals. */
public class HeaderPacket extends Packet {
    public long time;
    public int count;
    public boolean leadOn;
    public int[] rri;

    public HeaderPacket() {
        super(PacketType.HEADER);
    }
}
