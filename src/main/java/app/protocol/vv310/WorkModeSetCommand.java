/*
 * Sets the device's work mode. isParameterOK checks that mode, isFlash, operate and subN are
 * Integers within range. getRequestData copies them into the public fields and into a nine-slot
 * type-0x10 frame. Completion is signalled when the characteristic write finishes, not on any
 * reply. The constructor sets ExecuteMode.Immediately.
 */
package app.protocol.vv310;

import android.support.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;

import app.protocol.codec.ByteUtils;

public class WorkModeSetCommand extends RealCommand {

    public int mode;
    public int flashFlag;
    public int operate;
    public int subNumber;

    public WorkModeSetCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback callback) {
        super(device, request, callback);
        executeMode = ExecuteMode.Immediately;
    }

    @Override
    public byte[] getRequestData() {
        // These casts unbox without null checks and depend on isParameterOK having accepted all
        // four keys.
        mode = (int) params.get("mode");
        flashFlag = (int) params.get("isFlash");
        operate = (int) params.get("operate");
        subNumber = (int) params.get("subN");

        int[] buf = new int[9];
        buf[0] = 0xFF;
        buf[1] = 0xFE;
        buf[2] = 0x10;
        buf[3] = mode;
        buf[4] = flashFlag;
        buf[5] = operate;
        // Only the low byte of subN is sent, so subN 300 becomes 300 & 0xFF = 44.
        buf[6] = 0xFF & subNumber;
        RealCommand.initCheckSum(buf);
        return ByteUtils.fromHexInts(buf);
    }

    @Override
    public void onResponse(byte[] response) {//no return
    }

    /**
     * The callback therefore hears of success as soon as the write is done, whatever the device
     * later answers.
     */
    @Override
    public void onCharacterWriteComplete(byte[] response) {
        onComplete();
    }

    @Override
    public boolean isParameterOK() {
        // Each key is type-checked before it is cast, so a wrong type fails through checkParamType
        // instead of throwing.
        if (!checkParamType(Integer.class, params.get("mode"), "mode")) {
            return false;
        }
        int mode = (int) params.get("mode");
        // Only 1 to 4 are accepted, so mode 0 fails with error 5000 even though PatchStatusQuery
        // can report mode 0.
        if (mode < 1 || mode > 4) {
            onError(5000, "parameter mode must in [1, 4], current = " + mode);
            return false;
        }

        if (!checkParamType(Integer.class, params.get("isFlash"), "isFlash")) {
            return false;
        }
        int flashMode = (int) params.get("isFlash");
        if (flashMode < 0 || flashMode > 1) {
            onError(5000, "parameter isFlash must in [0, 1], current = " + flashMode);
            return false;
        }

        if (!checkParamType(Integer.class, params.get("operate"), "operate")) {
            return false;
        }
        int pair_operate = (int) params.get("operate");
        if (pair_operate < 0 || pair_operate > 1) {
            onError(5000, "parameter operate must in [0, 1], current = " + pair_operate);
            return false;
        }

        if (!checkParamType(Integer.class, params.get("subN"), "subN")) {
            return false;
        }
        // subN is type-checked but not range-limited; getRequestData masks it to one byte instead.
        int sn = (int) params.get("subN");

        return true;
    }

    @Override
    public int getType() {
        return 0x7d1;
    }
}
