package app.ecg.model.packet;

/** Sub index 0x1c of type 0x40: seven ECG samples, the motion count and two motion bytes. */
public class Body2Packet extends Packet {
    public int[] ecg;
    public int crc;
    public byte[] crcBytes;

    public Body2Packet() {
        super(PacketType.BODY_2);
    }
}
