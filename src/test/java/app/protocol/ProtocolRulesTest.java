/*
 * Checks the protocol's byte rules. RealCommand fills in the checksum that PacketUtil validates,
 * ByteCrcUtils computes the CRC-16, ByteUtils reads big-endian pairs and VersionComparator orders
 * dotted versions.
 */
package app.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.parser.util.PacketUtil;
import app.protocol.codec.ByteCrcUtils;
import app.protocol.codec.ByteUtils;
import app.protocol.codec.VersionComparator;

import com.brirotro.sdk.base.RealCommand;

import org.junit.Test;

/** Checksum, CRC and version rules of the patch protocol. */
public class ProtocolRulesTest {

    @Test
    public void frameChecksumIsTheSixteenBitSumBeforeIt() {
        // The last two slots receive the checksum: 0xFF+0xFE+0x0A+0x35+0x00 = 0x23C, stored high
        // byte first as 0x02, 0x3C.
        int[] values = {0xFF, 0xFE, 0x0A, 0x35, 0x00, 0, 0};
        RealCommand.initCheckSum(values);
        byte[] frame = ByteUtils.fromHexInts(values);
        assertEquals(0x02, frame[5]);
        assertEquals(0x3C, frame[6]);
        assertTrue(PacketUtil.isValidPacket(frame));

        // Changing one byte covered by the sum breaks it, and a two-byte frame is rejected as
        // well.
        frame[3] = 0x36;
        assertFalse(PacketUtil.isValidPacket(frame));
        assertFalse(PacketUtil.isValidPacket(new byte[]{(byte) 0xFF, (byte) 0xFE}));
    }

    @Test
    public void crc16AndBigEndianBytes() {
        // 0x29B1 is the standard CRC-16/CCITT-FALSE check value for the nine ASCII digits.
        assertEquals(0x29B1, ByteCrcUtils.crc16("123456789".getBytes()));
        assertEquals(0x0180, ByteUtils.bytesToIntBigEndian((byte) 0x01, (byte) 0x80));
    }

    @Test
    public void versionsCompareByNumberAndEmptyIsOldest() {
        assertTrue(VersionComparator.compare("1.2.1.0100", "1.2.1.0027") > 0);
        assertTrue(VersionComparator.compare("1.2.1.0010", "1.2.1.0027") < 0);
        // Parts compare as numbers, so leading zeros do not count and 0100 ranks above 0027. Null
        // and empty rank below any version.
        assertEquals(0, VersionComparator.compare("1.2.1.27", "1.2.1.0027"));
        assertTrue(VersionComparator.compare(null, "1.0") < 0);
        assertTrue(VersionComparator.compare("1.2.1.0014", "") > 0);
    }
}
