/*
 * Queries a patch's status. getRequestData sends a bare type-0x0F frame. onResponse validates the
 * reply, decodes the battery, lead and sampling flags and the mode byte into a PatchStatusInfo,
 * and delivers it under the key "data" through onComplete. Battery decoding is delegated to the
 * controller of this device's connection, looked up through BleManager.
 */
package app.protocol.vv310;

import android.support.annotation.NonNull;

import app.ble.BleManager;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.PatchStatusInfo;
import com.brirotro.sdk.model.WorkMode;

import java.util.HashMap;
import java.util.Map;

import app.protocol.codec.ByteUtils;

public class PatchStatusQuery extends RealCommand {

    public PatchStatusQuery(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback callback) {
        super(device, request, callback);
    }

    @Override
    public byte[] getRequestData() {
        // Only the header and type are set; the other two slots stay zero until initCheckSum
        // processes the buffer.
        int[] buf = new int[5];
        buf[0] = 0xFF;
        buf[1] = 0xFE;
        buf[2] = 0x0F;
        RealCommand.initCheckSum(buf);
        return ByteUtils.fromHexInts(buf);
    }

    @Override
    public void onResponse(byte[] response) {
        // A reply must be at least 10 bytes with type 0x0E at index 2. Anything else, including
        // null, goes to onDataParseError and never reaches onComplete.
        if (response == null || response.length < 10 || (response[2] & 0xff) != 0x0E) {
            onDataParseError(response);
            return;
        }
        Map<String, Object> mData = new HashMap<>();
        PatchStatusInfo data = new PatchStatusInfo();
        data.batteryInfo = BleManager.getInstance().getConnection(device).getController()
                .readBatteryInfo(response[4], response[5], new byte[]{response[6], response[7]});
        // The lead and sampling flags exist only in 11-byte replies, so a 10-byte reply leaves
        // both unassigned. With byte 8 = 0x01, leadOn is true and sampling is also true, because
        // sampling is set when bit 1 is clear.
        if (response.length == 11) {
            data.leadOn = (response[8] & 0x01) == 0x01;
            data.sampling = (response[8] & 0x02) != 0x02;
        }

        int mode = response[3] & 0xff;

        // Status byte encodes both the work mode and whether data is being uploaded
        switch (mode) {
            case 0:
                data.mode = WorkMode.valueOf(0);
                data.uploading = false;
                break;
            case 1:
                data.mode = WorkMode.valueOf(1);
                data.uploading = false;
                break;
            case 2:
                data.mode = WorkMode.valueOf(2);
                data.uploading = false;
                break;
            case 3:
                data.mode = WorkMode.valueOf(3);
                data.uploading = false;
                break;
            // Codes 4 and 5 reuse modes 1 and 3 with uploading set. A code above 5 matches no
            // case, so mode and uploading stay unassigned.
            case 4:
                data.mode = WorkMode.valueOf(1);
                data.uploading = true;
                break;
            case 5:
                data.mode = WorkMode.valueOf(3);
                data.uploading = true;
                break;
        }
        mData.put("data", data);
        onComplete(mData);
    }

    @Override
    public int getType() {
        return 0x3f9;
    }
}
