package app.ecg.model.packet;

/** The last packet of type 0x40: motion bytes and the CRC of the 0x40 half. */
public class Body4Packet extends Packet {
    public int crc;
    public byte[] crcBytes;

    public Body4Packet() {
        super(PacketType.BODY_4);
    }
}
