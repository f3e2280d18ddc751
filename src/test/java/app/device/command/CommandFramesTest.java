/*
 * Exercises the patch commands without a radio: Link records what a command writes or asks to read
 * and how many times it finishes, and Result records the map or error code it delivers. run
 * attaches the link and executes the command, which sends the request frame. Replies are then fed
 * straight to parseResponse, built with frame() so that their last two bytes carry the checksum.
 * The tests trace byte layouts, reply formats that depend on the firmware, parameter checks and
 * completion rules.
 */
package app.device.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.device.command2.OperateCommand;
import app.device.command2.TimeCommand;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.CommandDispatcher;
import com.brirotro.sdk.base.ReadHelper;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;

import java.util.Map;

import org.junit.Test;

/** Request frames and reply parsing of the patch commands, through a recording link. */
public class CommandFramesTest {

    /**
     * Keeps only the latest write and read, so a test clears written to check that nothing was
     * sent.
     */
    static class Link implements CommandDispatcher {
        byte[] written;
        String read;
        int finished;

        @Override
        public void write(RealCommand command, byte[] data) {
            written = data;
        }

        @Override
        public void read(RealCommand command, String item) {
            read = item;
        }

        @Override
        public void onCommandFinished(RealCommand command) {
            finished++;
        }
    }

    /**
     * calls counts completions and errors together and is used to show that a finished command
     * delivers nothing more; CommandFactoryTest reuses this class.
     */
    static class Result implements Callback {
        Map<String, Object> map;
        int code;
        int calls;

        @Override
        public void onComplete(Map<String, Object> result) {
            map = result;
            calls++;
        }

        @Override
        public void onError(int code, String message) {
            this.code = code;
            calls++;
        }
    }

    final Link link = new Link();
    final Result result = new Result();

    static Device device(String fw) {
        Device device = new Device("C8:FD:19:00:00:01", "Vitalscout_0001", -50);
        device.setFwVersion(fw);
        return device;
    }

    static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /** A reply frame with its checksum in the last two bytes. */
    static byte[] frame(int... values) {
        // initCheckSum works on the array in place before the conversion, so the sum replaces the
        // zeros that callers pass in the last two places.
        RealCommand.initCheckSum(values);
        return bytes(values);
    }

    <T extends RealCommand> T run(T command) {
        command.setDispatcher(link);
        command.execute();
        return command;
    }

    @Test
    public void recordInfoReadsTheNewAndTheLegacyReply() {
        CommandRequest request = new CommandRequest.Builder().setType(1001).build();
        run(new RecordInfoCommand(device("1.2.1.0030"), request, result));
        // 0xFF + 0xFE + 0x0D = 0x020A
        assertArrayEquals(bytes(0xFF, 0xFE, 0x0D, 0x02, 0x0A), link.written);
        link.written = null;

        // Firmware 1.2.1.0030 reply: 0x0000012C, 0x00000064 and 0x00000E10 after the 0x08 header
        // give totalNumber 300, number 100 and seconds 3600.
        run(new RecordInfoCommand(device("1.2.1.0030"), request, result)).parseResponse(frame(0xFF, 0xFE, 0x08,
                0, 0, 0x01, 0x2C, 0, 0, 0, 0x64, 0, 0, 0x0E, 0x10, 0, 0));
        assertEquals(100L, result.map.get("number"));
        assertEquals(300L, result.map.get("totalNumber"));
        assertEquals(3600L, result.map.get("seconds"));

        // Firmware 1.2.1.0020 sends the legacy reply, only the two bytes 0x012C before the
        // checksum, read as number 300.
        run(new RecordInfoCommand(device("1.2.1.0020"), request, result)).parseResponse(frame(0xFF, 0xFE, 0x08, 0x01, 0x2C, 0, 0));
        assertEquals(300L, result.map.get("number"));
        // Only the two commands that parsed a reply have finished; the first one only wrote its
        // request.
        assertEquals(2, link.finished);
    }

    @Test
    public void shortOrRepeatedRepliesAndBadParameters() {
        RecordInfoCommand command = run(new RecordInfoCommand(device("1.2.1.0030"),
                new CommandRequest.Builder().setType(1001).build(), result));
        // Three bytes are too short for the reply, so the command fails with ERROR_DATA_PARSE.
        command.parseResponse(bytes(0xFF, 0xFE, 0x08));
        assertEquals(RealCommand.ERROR_DATA_PARSE, result.code);
        // a finished command ignores later replies
        command.parseResponse(frame(0xFF, 0xFE, 0x08, 0x01, 0x2C, 0, 0));
        assertEquals(1, result.calls);

        link.written = null;
        // A time of 5 is refused with ERROR_PARAMETER before any frame is written.
        run(new TimeCommand(device("1.2.1.0030"), new CommandRequest.Builder().setType(1006).addParam("time", 5).build(), result));
        assertEquals(RealCommand.ERROR_PARAMETER, result.code);
        assertNull(link.written);

        // On firmware 1.2.1.0020 the battery read ends with code 4024 and writes nothing.
        run(new ReadBatteryCommand(device("1.2.1.0020"), new CommandRequest.Builder().setType(2009).build(), result));
        assertEquals(4024, result.code);
        assertNull(link.written);
    }

    @Test
    public void timeSyncFrameAndDeviceTime() {
        run(new TimeCommand(device("1.2.1.0030"),
                new CommandRequest.Builder().setType(1006).addParam("time", 1700000123456L).build(), result));
        // 1700000123456 ms is 1700000123 s, which is 0x6553F17B, sent big-endian after the 0x32
        // command byte.
        byte[] expected = frame(0xFF, 0xFE, 0x32, 0x65, 0x53, 0xF1, 0x7B, 0, 0);
        assertArrayEquals(expected, link.written);

        TimeCommand command = new TimeCommand(device("1.2.1.0030"), new CommandRequest.Builder().setType(1006).build(), result);
        // The expected 100250 is the four bytes 0,0,0,100 taken as 100, times 1000, plus the two
        // bytes 0,250.
        run(command).parseResponse(frame(0xFF, 0xFE, 0x32, 0, 0, 0, 100, 0, 250, 0, 0));
        assertEquals(100250L, result.map.get("time"));
    }

    @Test
    public void operateFrameCompletesOnWrite() {
        OperateCommand command = run(new OperateCommand(device("1.2.1.0030"),
                new CommandRequest.Builder().setType(2001).addParam("operate", 1).addParam("subN", 0x1FF).build(), result));
        // subN 0x1FF is sent as its low byte, 0xFF.
        assertArrayEquals(frame(0xFF, 0xFE, 0x30, 1, 0xFF, 0, 0), link.written);
        // Completion comes from the write acknowledgment alone: an empty result map and one
        // finish, with no reply parsed.
        command.onCharacterWriteComplete(link.written);
        assertTrue(result.map.isEmpty());
        assertEquals(1, link.finished);
    }

    @Test
    public void serialNumberVersionsAndDeviceInfo() {
        // The zero bytes after VS001 are not part of the serial number.
        run(new SerialNumberCommand(device("1.2.1.0030"), new CommandRequest.Builder().setType(1015).build(), result))
                .parseResponse(frame(0xFF, 0xFE, 0x0C, 'V', 'S', '0', '0', '1', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        assertEquals("VS001", result.map.get("sn"));

        FirmwareVersionCommand versions = run(new FirmwareVersionCommand(device(null),
                new CommandRequest.Builder().setType(1016).build(), result));
        assertEquals(ReadHelper.FW_VERSION, link.read);
        versions.parseResponse("1.2.1.0030;C4".getBytes());
        assertEquals("1.2.1.0030", result.map.get("fwVersion"));
        assertEquals("C4", result.map.get("hwVersion"));

        Device device = device(null);
        run(new DeviceInfoCommand(device, new CommandRequest.Builder().setType(1018).build(), result))
                .parseResponse("Brirotro;VV330;250;1;4;1;25;12".getBytes());
        // The parsed fields are applied to the device, which then reports sampling frequency 250,
        // encryption, heart rate support and model VV330.
        device.setDeviceInfo(result.map);
        assertEquals(250, device.getEcgSamplingFrequency());
        assertTrue(device.isEncryption() && device.hasHR());
        assertEquals(com.brirotro.sdk.model.DeviceModel.VV330, device.getModel());
    }

    @Test
    public void signatureSpansFourFramesAndChecksItsSum() {
        // The expected signature is 64 bytes, zero-padded, and its checksum is the unsigned sum of
        // all of them.
        byte[] text = new byte[64];
        byte[] chars = "PATCH-SIGNATURE".getBytes();
        System.arraycopy(chars, 0, text, 0, chars.length);
        int sum = 0;
        for (byte b : text) {
            sum += b & 0xFF;
        }
        SignatureCommand command = run(new SignatureCommand(device("1.2.1.0030"),
                new CommandRequest.Builder().setType(2007).addParam("source", "hello").build(), result));
        // one 20-byte frame: 0x39, index 0, the length, then the text
        assertEquals(20, link.written.length);
        // Byte 4 holds 5, the length of "hello".
        assertEquals(5, link.written[4]);
        for (int index = 0; index < 4; index++) {
            byte[] reply = new byte[20];
            reply[0] = 0x37;
            reply[1] = (byte) index;
            // Replies 0 to 2 carry 18 text bytes each after the 0x37 header and the index, and
            // reply 3 carries the last 10, so 54 + 10 = 64.
            System.arraycopy(text, index * 18, reply, 2, index < 3 ? 18 : 10);
            if (index == 3) {
                // The 16-bit sum follows the last text bytes, with the high byte at 12 and the low
                // byte at 13.
                reply[12] = (byte) (sum >> 8);
                reply[13] = (byte) sum;
            }
            command.parseResponse(reply);
        }
        assertEquals("PATCH-SIGNATURE", result.map.get("signature"));

        SignatureCommand bad = run(new SignatureCommand(device("1.2.1.0030"),
                new CommandRequest.Builder().setType(2007).addParam("source", "x").build(), result));
        byte[] last = new byte[20];
        last[0] = 0x37;
        last[1] = 3;
        last[13] = 1;
        bad.parseResponse(last);
        // This lone last reply claims a sum of 1 that its text bytes do not add up to, so the
        // command fails with ERROR_DATA_PARSE.
        assertEquals(RealCommand.ERROR_DATA_PARSE, result.code);
    }
}
