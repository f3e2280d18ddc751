/*
 * Base for commands that need the new ack format and firmware 1.2.1.0014 or later; execute rejects
 * any other device with error 4024 before RealCommand.execute runs. buildFrame writes type 0x34
 * with the fixed byte 0x02 ahead of the command value, and that byte is what distinguishes it from
 * the other 0x34 bases.
 */
package app.protocol.base;

import app.protocol.codec.VersionComparator;
import app.protocol.codec.ByteUtils;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.ReadHelper;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;

public abstract class OldFirmwareFrameCommand extends RealCommand {

    public OldFirmwareFrameCommand(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    // Only devices with the new ack format and firmware 1.2.1.0014 or later support this command
    @Override
    public void execute() {
        // The operands are reversed relative to the newer bases, so this test is true when the
        // minimum version ranks above the device's version.
        if (ReadHelper.isOldAck(device) || VersionComparator.compare("1.2.1.0014", device.getFwVersion()) > 0) {
            onError(4024, "unsupport command");
        } else {
            super.execute();
        }
    }

    public byte[] buildFrame(int cmdValue){
        int[] buf = new int[7];
        buf[0] = 0xFF;
        buf[1] = 0xFE;
        buf[2] = 0x34;
        buf[3] = 0x02;
        buf[4] = cmdValue;
        RealCommand.initCheckSum(buf);
        return ByteUtils.fromHexInts(buf);
    }
}
