/*
 * Sends the device a time frame carrying a seconds count taken from the optional "time" parameter
 * or the current clock, then reads the device's time back from the reply. isParameterOK and
 * getRequestData each check the parameter for absence on their own, so an absent value passes
 * validation and is replaced with System.currentTimeMillis() when the frame is built. A reply must
 * be exactly 11 bytes with 0x32 in its third byte. The decoded time is returned to onComplete
 * under TIME_KEY.
 */
package app.device.command2;

import android.support.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.utils.TimeUtils;

import app.protocol.codec.ByteUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets the time of a Device. <br>
 *
 * The optional parameter "time" (milliseconds, Long) defaults to System.currentTimeMillis().
 * The response delivers the device time in milliseconds under the key "time".
 */
public class TimeCommand extends RealCommand {
  public static final String TIME_KEY = "time";
  /**
   * Recomputed on every getRequestData call and holds the milliseconds value the frame was built
   * from.
   */
  public long timestampMillis;

  public TimeCommand(@NonNull Device device, @NonNull CommandRequest commandRequest,
                     @NonNull Callback callback) {
    super(device, commandRequest, callback);
  }

  // TIME_TYPE: 0xFFFE32
  @Override
  public byte[] getRequestData() {
    int[] command = new int[]{0xFF, 0xFE, 0x32, 0, 0, 0, 0, 0, 0};
    if (params.get(TIME_KEY) == null) {
      timestampMillis = System.currentTimeMillis();
    } else {
      // The unboxing cast relies on isParameterOK having accepted only a Long.
      timestampMillis = (long) params.get(TIME_KEY);
    }
    // Milliseconds are truncated to whole seconds, so 5,250 becomes 5. Seconds above
    // Integer.MAX_VALUE wrap when cast to int.
    byte[] time = TimeUtils.time2Bytes((int) (timestampMillis / 1000));
    // Only the first four bytes from TimeUtils go into slots 3 to 6, and slots 7 and 8 stay zero.
    command[3] = ByteUtils.byteToInt(time[0]);
    command[4] = ByteUtils.byteToInt(time[1]);
    command[5] = ByteUtils.byteToInt(time[2]);
    command[6] = ByteUtils.byteToInt(time[3]);
    RealCommand.initCheckSum(command);
    return ByteUtils.fromHexInts(command);
  }

  @Override
  public int getType() {
    return 1006;
  }

  @Override
  public boolean isParameterOK() {
    if (params.get(TIME_KEY) == null) {
      // "time" is optional, the current time is used when it is absent
      return true;
    }

    // An Integer fails this check, so a caller must pass 5L rather than 5.
    if (!Long.class.isInstance(params.get(TIME_KEY))) {
      onError(5000, "parameter must be a digit long number!");
      return false;
    }
    return true;
  }

  @Override
  // TIME_TYPE: 0xFFFE32
  public void onResponse(byte[] bytes) {
    // Only an exact 11-byte reply is accepted, so a longer one is treated as a parse error too.
    if ((bytes == null) || (bytes.length != 11) || ((bytes[2] & 0xFF) != 0x32)) {
      onDataParseError(bytes);
    } else {
      long factor = ByteUtils.bytesToIntPadded(bytes[3], bytes[4], bytes[5], bytes[6]);
      // The four-byte value is scaled by 1000 and the value decoded from bytes 7 and 8 is added to
      // it. For example, 10 and 250 give 10,250.
      long time = factor * 1000
          + ByteUtils.bytesToIntPadded(bytes[7], bytes[8]);
      Map<String, Object> map = new HashMap<>();
      map.put(TIME_KEY, time);
      onComplete(map);
    }
  }
}
