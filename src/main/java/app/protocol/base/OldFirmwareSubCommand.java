/*
 * Base for commands gated on the new ack format and firmware of at least 1.2.1.0010, the lowest
 * floor among these bases. Unsupported devices get onError 4024 and RealCommand.execute is
 * skipped. buildFrame emits a type 0x34 frame in which the fixed byte 0x01 precedes the command
 * value.
 */
package app.protocol.base;

import app.protocol.codec.VersionComparator;
import app.protocol.codec.ByteUtils;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.ReadHelper;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;

public abstract class OldFirmwareSubCommand extends RealCommand {

    public OldFirmwareSubCommand(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    // Only devices with the new ack format and firmware 1.2.1.0010 or later support this command
    @Override
    public void execute() {
        if (ReadHelper.isOldAck(device) || VersionComparator.compare("1.2.1.0010", device.getFwVersion()) > 0) {
            onError(4024, "unsupport command");
        } else {
            super.execute();
        }
    }

    /**
     * For buildFrame(0x02) the buffer is 0xFF 0xFE 0x34 0x01 0x02, with two zeros left for
     * initCheckSum.
     */
    public byte[] buildFrame(int cmdValue){
        int[] buf = new int[7];
        buf[0] = 0xFF;
        buf[1] = 0xFE;
        buf[2] = 0x34;
        buf[3] = 0x01;
        buf[4] = cmdValue;
        RealCommand.initCheckSum(buf);
        return ByteUtils.fromHexInts(buf);
    }
}
