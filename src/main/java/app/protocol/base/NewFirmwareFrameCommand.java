/*
 * Base for commands that run only on newer devices. execute rejects a device that uses the old ack
 * format, or whose firmware version compares below 1.2.1.0027, and otherwise hands off to
 * RealCommand.execute. buildFrame produces the seven-slot request with type 0x40.
 */
package app.protocol.base;

import app.protocol.codec.VersionComparator;
import app.protocol.codec.ByteUtils;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.ReadHelper;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;

public abstract class NewFirmwareFrameCommand extends RealCommand {

    public int reserved = 0x00;
    public int defaultOne = 0x01;

    public NewFirmwareFrameCommand(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    // Only devices with the new ack format and firmware 1.2.1.0027 or later support this command
    @Override
    public void execute() {
        // Either condition alone is enough to reject: error 4024 goes to onError and super.execute
        // is never reached.
        if (ReadHelper.isOldAck(device) || VersionComparator.compare(device.getFwVersion(), "1.2.1.0027") < 0) {
            onError(4024, "unsupport command");
        } else {
            super.execute();
        }
    }

    /**
     * The three slots after the command value stay zero until initCheckSum processes the buffer.
     */
    public byte[] buildFrame(int cmdValue) {
        int[] buf = new int[7];
        buf[0] = 0xFF;
        buf[1] = 0xFE;
        buf[2] = 0x40;
        buf[3] = cmdValue;
        RealCommand.initCheckSum(buf);
        return ByteUtils.fromHexInts(buf);
    }
}
