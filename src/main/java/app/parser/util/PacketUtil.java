package app.parser.util;

import com.brirotro.sdk.base.RealCommand;

/**
 * Checks a patch frame's trailing checksum: the last two bytes (high first) must equal the
 * 16-bit sum of all bytes before them, as RealCommand.initCheckSum writes it.
 */
public class PacketUtil {

    public static boolean isValidPacket(byte[] packet) {
        if (packet == null || packet.length < 3) {
            return false;
        }
        int[] values = new int[packet.length];
        for (int i = 0; i < packet.length; i++) {
            values[i] = packet[i] & 0xFF;
        }
        int sum = RealCommand.getCheckSum(values, 0, values.length - 3);
        int carried = (values[values.length - 2] << 8) | values[values.length - 1];
        return sum == carried;
    }
}
