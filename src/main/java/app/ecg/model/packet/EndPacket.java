package app.ecg.model.packet;

/** Sub index 0xe3 of type 0x41: the last motion-time bytes and the CRC of the 0x41 half. */
public class EndPacket extends Packet {
    public int crc;
    public byte[] crcBytes;

    public EndPacket() {
        super(PacketType.END);
    }
}
