package app.ecg.model.packet;

/**
 * The kinds of packet in an ECG record: type 0x40 carries HEADER and BODY_1-4, type 0x41 carries
 * BODY_5-8 and END.
 */
public enum PacketType {
    HEADER,
    BODY_1,
    BODY_2,
    BODY_3,
    BODY_4,
    BODY_5,
    BODY_6,
    BODY_7,
    BODY_8,
    END
}
