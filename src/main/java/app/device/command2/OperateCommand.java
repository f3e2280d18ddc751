/*
 * Builds the device's seven-slot operate frame from the "operate" and "subN" request parameters
 * and sends it. isParameterOK validates both entries in params, and getRequestData later reads
 * them again into the public fields, so it relies on validation having passed first. The command
 * finishes as soon as the characteristic write completes, and any reply the device sends is
 * ignored.
 */
package app.device.command2;

import android.support.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;

import app.protocol.codec.ByteUtils;

/**
 * Sends an operate command to a Device. <br>
 *
 * Parameters: "operate" (Integer in [0, 1]) and "subN" (Integer).
 * The command completes as soon as the write has finished.
 */
public class OperateCommand extends RealCommand {

  public OperateCommand(
      @NonNull Device device, @NonNull CommandRequest commandRequest,
      @NonNull Callback callback) {
    super(device, commandRequest, callback);
    // Immediate mode goes with onCharacterWriteComplete below, which ends the command on the write
    // rather than on a device reply.
    this.executeMode = RealCommand.ExecuteMode.Immediately;
  }

  /**
   * Filled only by getRequestData; the locals of the same names in isParameterOK never set these
   * fields.
   */
  public int operate;
  public int subN;

  @Override
  public boolean isParameterOK() {
    // Validate operate
    if (!checkParamType(Integer.class, params.get("operate"), "operate")) {
      return false;
    }

    int operate = (int) params.get("operate");
    // Rejects, for example, 2 or -1 with error 5000 before any frame is built.
    if ((operate < 0) || (operate > 1)) {
      onError(5000, "parameter operate must in [0, 1], current = "
          + operate);
      return false;
    }

    // Validate subN
    if (!checkParamType(Integer.class, params.get("subN"), "subN")) {
      return false;
    }
    // subN is only type-checked, so any int value passes validation.
    int subN = (int) params.get("subN");

    return true;
  }

  // OPERATE_TYPE: 0xFFFE30
  @Override
  public byte[] getRequestData() {
    // The unboxing casts assume isParameterOK already confirmed both entries are Integers; a
    // missing entry would fail here.
    operate = (int) params.get("operate");
    subN = (int) params.get("subN");
    // Only the low byte of subN is sent, so 300 becomes 0x2C (44) and -1 becomes 0xFF. The two
    // trailing zero slots stay in the array when it goes through RealCommand.initCheckSum before
    // conversion to bytes.
    int[] command = new int[]{0xFF, 0xFE, 0x30, operate, 0xFF & subN, 0, 0};
    RealCommand.initCheckSum(command);
    return ByteUtils.fromHexInts(command);
  }

  @Override
  public int getType() {
    // Fixed type code this command reports to RealCommand.
    return 2001;
  }

  @Override
  public void onCharacterWriteComplete(byte[] bytes) {
    // Completion comes from the write itself, so callers learn only that the frame was written.
    onComplete();
  }

  /**
   * Intentionally empty: a reply arriving after the write does not change the result.
   */
  @Override
  public void onResponse(byte[] bytes) {

  }

}
