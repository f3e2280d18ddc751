/*
 * Base for sub-commands with the same firmware floor as NewFirmwareFrameCommand. execute fails
 * with 4024 on old-ack devices or firmware ranked below 1.2.1.0027, and otherwise defers to
 * RealCommand.execute. buildFrame writes type 0x34 with the fixed byte 0x03 ahead of the command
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

public abstract class NewFirmwareSubCommand extends RealCommand {

    /**
     * Because these are static, the values are shared by every instance and subclass, unlike the
     * instance fields of the same names in NewFirmwareFrameCommand.
     */
    public static int reserved = 0x00;
    public static int defaultOne = 0x01;

    public NewFirmwareSubCommand(Device device, CommandRequest request, Callback callback) {
        super(device, request, callback);
    }

    // Only devices with the new ack format and firmware 1.2.1.0027 or later support this command
    @Override
    public void execute() {
        if (ReadHelper.isOldAck(device) || VersionComparator.compare(device.getFwVersion(), "1.2.1.0027") < 0) {
            onError(4024, "unsupport command");
        } else {
            super.execute();
        }
    }

    /**
     * buildFrame(0x07) yields 0xFF 0xFE 0x34 0x03 0x07, followed by two zero slots for
     * initCheckSum.
     */
    public byte[] buildFrame(int cmdValue){
        int[] buf = new int[7];
        buf[0] =  0xFF;
        buf[1] = 0xFE;
        buf[2] = 0x34;
        buf[3] = 0x03;
        buf[4] = cmdValue;
        RealCommand.initCheckSum(buf);
        return ByteUtils.fromHexInts(buf);
    }
}
