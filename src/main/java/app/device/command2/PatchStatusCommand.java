/*
 * Requests a device's status with a five-slot frame and turns the reply into a PatchStatusInfo
 * that is passed to onComplete under the key "data". A reply must be at least 10 bytes long and
 * carry 0x0E in its third byte, otherwise onDataParseError receives it. Battery information is
 * always read from bytes 4 to 7 through the controller of this device's connection. Byte 3 is
 * decoded into status flags only when the reply is exactly 10 bytes long.
 */
package app.device.command2;

import android.support.annotation.NonNull;

import app.ble.BleManager;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.PatchStatusInfo;

import app.protocol.codec.ByteUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * A Command to get the status of a Device. <br>
 *
 * The result is delivered as a {@link PatchStatusInfo} under the key "data".
 */
public class PatchStatusCommand extends RealCommand {

  public PatchStatusCommand(@NonNull Device device, @NonNull CommandRequest commandRequest,
                            @NonNull Callback callback) {
    super(device, commandRequest, callback);
  }

  @Override
  public int getType() {
    return 1017;
  }

  @Override
  // SYSTEM_TYPE: 0xFFFE0F
  public byte[] getRequestData() {
    // The frame has no payload, just the three header values and two zero slots before
    // initCheckSum runs.
    int[] command = new int[]{0xFF, 0xFE, 0x0F, 0, 0};
    RealCommand.initCheckSum(command);
    return ByteUtils.fromHexInts(command);
  }

  // SYSTEM_INFO_TYPE: 0xFFFE0E
  @Override
  public void onResponse(byte[] bytes) {
    // Masking with 0xFF compares the third byte as an unsigned value. Null, short or mismatched
    // replies all go to the parse-error path.
    if ((bytes == null) || (bytes.length < 10) || (bytes[2] & 0xFF) != 0x0E) {
      onDataParseError(bytes);
    } else {
      Map<String, Object> map = new HashMap<>();
      PatchStatusInfo patchStatusInfo = new PatchStatusInfo();
      // The battery reading goes through the app.ble.BleManager singleton's connection for this
      // command's device, using bytes 4 and 5 plus bytes 6 and 7 as a pair.
      patchStatusInfo.batteryInfo = BleManager.getInstance().getConnection(device).getController()
          .readBatteryInfo(bytes[4], bytes[5],
              new byte[]{bytes[6], bytes[7]});
      // Replies of 11 bytes, or 12 and more, skip the flag block, so the flag fields keep whatever
      // PatchStatusInfo starts with.
      if (bytes.length != 11) {
        // status flags are only parsed from 10-byte responses
        if (bytes.length == 10) {
          // Example: byte 3 = 0x23 sets leadOn and sampling, passes 0 as the frequency bits, and
          // clears baseLineAlgoOpen.
          patchStatusInfo.leadOn = (bytes[3] & 0x02) == 0x02;
          patchStatusInfo.sampling = (bytes[3] & 0x01) == 0x01;
          // Bits 2 to 4 are passed without shifting, so valueOf receives one of 0, 4, 8 up to 28.
          patchStatusInfo.sampleFrequency = PatchStatusInfo.SampleFrequency.valueOf(bytes[3]
              & 0x1C);
          // Bits 5 to 7 are inverted: a set bit means false. With byte 3 = 0x23, RTSDataOpen and
          // RTSFlashSave are true.
          patchStatusInfo.baseLineAlgoOpen = !((bytes[3] & 0x20) == 0x20);
          patchStatusInfo.RTSDataOpen = !((bytes[3] & 0x40) == 0x40);
          patchStatusInfo.RTSFlashSave = !((bytes[3] & 0x80) == 0x80);
        }
      }

      map.put("data", patchStatusInfo);
      onComplete(map);
    }
  }
}
