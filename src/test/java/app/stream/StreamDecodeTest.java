/*
 * Feeds raw 20-byte packets through DataParser into a started DeviceDataStream and checks what
 * reaches the listener and which ack is dispatched. Each packet builder keeps a running CRC-16
 * over the payload bytes. feed parses the packets and then idles the DATA and COMMAND loopers, so
 * decoding and acks have run before the asserts. A 0x30 packet yields one SampleData and the two
 * halves of an ECG record yield one EcgRecord. The last ack carries operate 1 after a failed
 * packet and 0 after a good one.
 */
package app.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.ecg.model.EcgRecord;
import app.protocol.codec.ByteCrcUtils;
import app.thread.LooperPool;
import app.thread.LooperType;

import app.ble.BleConnectMaster;
import app.ble.BleManager;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.SampleData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Stream frames (0x30) and ECG records (0x40/0x41) decoded through DataParser into samples. */
@RunWith(RobolectricTestRunner.class)
public class StreamDecodeTest {
    final List<SampleData> received = new ArrayList<>();
    final DataReceiveListener listener = new DataReceiveListener() {
        @Override
        public void onReceiveData(Device device, Map<String, Object> data) {
            if (data.get("data") != null) {
                received.add((SampleData) data.get("data"));
            }
        }
    };
    /**
     * Every command the connection dispatches, in order; lastOperate reads the newest one.
     */
    final List<RealCommand> sent = new ArrayList<>();
    Device device;
    DataParser parser;

    @Before
    public void setUp() {
        com.brirotro.sdk.VitalClient.getInstance().init(org.robolectric.RuntimeEnvironment.getApplication());
        device = new Device("C8:FD:19:00:00:03", "Vitalscout_0003", -40);
        device.setSn("Vitalscout_0003");
        device.setHwVersion("C4");
        parser = parserFor(device, "0");
    }

    /**
     * Swaps the connection's dispatcher before the stream starts, so the stream's acks land in
     * sent. The device info gives an ECG sampling frequency of 250, heart rate present and the
     * encryption flag.
     */
    DataParser parserFor(Device device, String encryption) {
        // the acks the stream sends are captured at the device's command queue
        BleManager.getInstance().getConnection(device).dispatcher = new BleConnectMaster() {
            @Override
            public void dispatch(RealCommand command) {
                sent.add(command);
            }
        };
        Map<String, Object> info = new HashMap<>();
        info.put("ecgSamplingFrequency", "250");
        info.put("hasHR", "1");
        info.put("encryption", encryption);
        device.setDeviceInfo(info);
        DeviceDataStream stream = new DeviceDataStream(device, listener);
        stream.start(false);
        return new DataParser(device, stream, listener);
    }

    /**
     * Writes the low 16 bits of value big-endian, so 800 becomes 0x03, 0x20.
     */
    static void put16(byte[] frame, int at, int value) {
        frame[at] = (byte) (value >> 8);
        frame[at + 1] = (byte) value;
    }

    /** A 0x30 packet: 30 frames, seconds/lead/RR in frame 0, ECG in 1-28, millis/HR/CRC in 29. */
    static List<byte[]> packet30(long seconds, int hr, boolean goodCrc) {
        List<byte[]> frames = new ArrayList<>();
        // Frames 0-28 add bytes 2-19 to the CRC input and frame 29 adds bytes 2-13. The CRC in
        // bytes 14-15 of frame 29 therefore covers all the payload before it.
        byte[] crcInput = new byte[0];
        for (int i = 0; i < 30; i++) {
            byte[] f = new byte[20];
            f[0] = 0x30;
            f[1] = (byte) i;
            for (int j = 2; j < 20; j++) {
                f[j] = (byte) (i + j);
            }
            if (i == 0) {
                // Seconds go in bytes 2-5 as two 16-bit halves. Byte 6 is set to 1 and five 16-bit
                // values of 800 fill bytes 7-16; these are read back as leadOn and rri.
                put16(f, 2, (int) (seconds >> 16));
                put16(f, 4, (int) seconds);
                f[6] = 0x01;
                for (int k = 0; k < 5; k++) {
                    put16(f, 7 + 2 * k, 800);
                }
            }
            if (i == 29) {
                // 250 becomes the millisecond part of the sample time, so 1_700_000_000 s gives
                // 1_700_000_000_250 ms. HR goes in bytes 12-13.
                put16(f, 10, 250);
                put16(f, 12, hr);
                crcInput = ArrayUtils.addAll(crcInput, ArrayUtils.subarray(f, 2, 14));
                put16(f, 14, ByteCrcUtils.crc16(crcInput) + (goodCrc ? 0 : 1));
            } else {
                crcInput = ArrayUtils.addAll(crcInput, ArrayUtils.subarray(f, 2, 20));
            }
            frames.add(f);
        }
        return frames;
    }

    /**
     * Parsing only queues work. DATA is idled first so the stream decodes and replies, then
     * COMMAND, so anything posted there runs before the asserts.
     */
    void feed(List<byte[]> frames) {
        for (byte[] frame : frames) {
            parser.parse(frame);
        }
        shadowOf(LooperPool.getLooper(LooperType.DATA)).idle();
        shadowOf(LooperPool.getLooper(LooperType.COMMAND)).idle();
    }

    /**
     * The newest command must be of type 2001; its operate parameter is the value the tests
     * compare.
     */
    Object lastOperate() {
        RealCommand command = sent.get(sent.size() - 1);
        assertEquals(2001, command.getType());
        return command.params.get("operate");
    }

    @Test
    public void frames0x30BecomeOneSample() {
        feed(packet30(1_700_000_000L, 72, true));
        assertEquals(1, received.size());
        SampleData sample = received.get(0);
        assertEquals(1_700_000_000_250L, sample.getData("time"));
        assertEquals(true, sample.getData("leadOn"));
        assertEquals(false, sample.getData("activity"));
        assertEquals(72, sample.getData("HR"));
        assertArrayEquals(new int[]{800, 800, 800, 800, 800}, (int[]) sample.getData("rri"));
        assertEquals(246, ((int[]) sample.getData("ecg")).length);
        assertEquals(7, ((Motion[]) sample.getData("acc")).length);
        assertEquals("0x30", sample.getData("protocol"));
        // a good packet restarts the ack loop with operate 0
        assertEquals(0, lastOperate());
    }

    @Test
    public void badCrcMissingFrameAndUnknownHeaderGiveNoSample() {
        // A packet with a bad CRC gives operate 1. After it come a packet missing frame 5 and a
        // lone frame with the unknown header 0x3A, and none of these yields a sample.
        feed(packet30(1_700_000_000L, 72, false));
        assertEquals(1, lastOperate());
        List<byte[]> gap = packet30(1_700_000_001L, 72, true);
        gap.remove(5);
        feed(gap);
        byte[] unknown = new byte[20];
        unknown[0] = 0x3A;
        parser.parse(unknown);
        // An empty list parses nothing and only idles the loopers, so the 0x3A frame is processed
        // before the count is checked.
        feed(new ArrayList<byte[]>());
        assertEquals(0, received.size());
    }

    @Test
    public void encryptedFramesAreDecryptedFirst() throws Exception {
        Device secret = new Device("C8:FD:19:00:00:04", "Vitalscout_0004", -40);
        secret.setSn("Vitalscout_0004");
        secret.setHwVersion("C4");
        parser = parserFor(secret, "1");
        // A 16-byte AES key: the serial's last four characters in bytes 0-3, the hardware version
        // in bytes 14-15 and zeros between them.
        byte[] key = new byte[16];
        System.arraycopy("0004".getBytes(), 0, key, 0, 4);
        System.arraycopy("C4".getBytes(), 0, key, 14, 2);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        List<byte[]> frames = packet30(1_700_000_100L, 60, true);
        for (byte[] frame : frames) {
            // Only bytes 2-17 of each frame, one AES block, are encrypted; bytes 0-1 and 18-19
            // stay plain.
            System.arraycopy(cipher.doFinal(frame, 2, 16), 0, frame, 2, 16);
        }
        feed(frames);
        assertEquals(1, received.size());
        assertEquals(60, received.get(0).getData("HR"));
    }

    /** The two halves of an ECG record; each half's CRC covers its payloads in sub-index order. */
    static List<byte[]> record(long seconds, boolean goodEnd) {
        List<byte[]> packets = new ArrayList<>();
        // 0x40 and 0x41 each get 0xE4 = 228 packets, sub-indices 0 to 0xE3, for 456 in all. Each
        // half starts its CRC input afresh.
        for (int type = 0x40; type <= 0x41; type++) {
            byte[] crcInput = new byte[0];
            for (int sub = 0; sub <= 0xe3; sub++) {
                byte[] p = new byte[20];
                p[0] = (byte) type;
                p[1] = (byte) sub;
                for (int j = 2; j < 20; j++) {
                    p[j] = (byte) (sub * 3 + j);
                }
                int payload = 18;
                // The first 0x40 packet holds seconds in bytes 2-5, 120 ms in bytes 6-7 and 1 in
                // byte 8. Only its first 17 payload bytes go into the CRC.
                if (type == 0x40 && sub == 0) {
                    put16(p, 2, (int) (seconds >> 16));
                    put16(p, 4, (int) seconds);
                    put16(p, 6, 120);
                    p[8] = 1;
                    payload = 17;
                } else if (type == 0x40 && sub == 0x1c) {
                    put16(p, 16, 2);
                } else if (sub == 0xe3) {
                    // The last packet of each half has a shorter payload of 10 or 9 bytes. Its CRC
                    // sits right after that payload at byte 2 + payload, which is 12 or 11.
                    payload = type == 0x40 ? 10 : 9;
                }
                crcInput = ArrayUtils.addAll(crcInput, ArrayUtils.subarray(p, 2, 2 + payload));
                if (sub == 0xe3) {
                    // When goodEnd is false only the 0x41 CRC is off by one; the 0x40 half is
                    // always correct.
                    put16(p, type == 0x40 ? 12 : 11, ByteCrcUtils.crc16(crcInput) + (goodEnd || type == 0x40 ? 0 : 1));
                }
                packets.add(p);
            }
        }
        return packets;
    }

    @Test
    public void ecgRecordIsAssembledAndAcked() {
        // The 0x41 half fails its CRC, so no record is delivered and the ack carries operate 1.
        feed(record(1_700_000_200L, false));
        assertEquals(0, received.size());
        assertEquals(1, lastOperate());

        // the 0x41 half is sent again
        List<byte[]> again = record(1_700_000_200L, true);
        // subList from 0xE4 skips the 228 0x40 packets and feeds only the corrected 0x41 half.
        // Together with the 0x40 half fed earlier, this completes the record.
        feed(again.subList(0xe4, again.size()));
        assertEquals(1, received.size());
        EcgRecord ecgRecord = (EcgRecord) received.get(0);
        assertTrue(ecgRecord.complete);
        // The time is 1_700_000_200 s times 1000 plus the 120 ms from the first packet. raw keeps
        // all 456 packets of 20 bytes, 9120 bytes in total.
        assertEquals(1_700_000_200_120L, ecgRecord.getData("time"));
        assertEquals(250, ((int[]) ecgRecord.getData("ecg")).length);
        assertEquals(2, ((Motion[]) ecgRecord.getData("acc")).length);
        assertEquals(456 * 20, ecgRecord.raw.length);
        assertEquals(0, lastOperate());
    }
}
