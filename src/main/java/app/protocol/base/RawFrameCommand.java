/*
 * Base for commands sent as a six-slot frame with type byte 0, built by buildFrame; it adds no
 * firmware gate, so execution is plain RealCommand behaviour.
 */
package app.protocol.base;

import android.support.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;

import app.protocol.codec.ByteUtils;

public abstract class RawFrameCommand extends RealCommand {

    public RawFrameCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback callback) {
        super(device, request, callback);
    }


    /**
     * Same layout as FrameCommandBase, except that slot 2 is 0 rather than 3.
     */
    public byte[] buildFrame(int cmdValue){
       int[] buf = new int[6];
        buf[0] = 0xFF;
        buf[1] = 0xFE;
        buf[2] = 0;
        buf[3] = cmdValue;
        RealCommand.initCheckSum(buf);
        return ByteUtils.fromHexInts(buf);
    }
}
