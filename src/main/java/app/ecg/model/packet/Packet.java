package app.ecg.model.packet;

/**
 * One 20-byte ECG record packet: type byte (0x40/0x41), sub index, and the payload bytes that go
 * into its half's CRC.
 */
public abstract class Packet {
    public byte[] raw;
    public byte[] payload;
    public int type;
    public int subType;
    public PacketType packetType;

    protected Packet(PacketType packetType) {
        this.packetType = packetType;
    }
}
