/*
 * Reads the firmware and hardware versions through ReadHelper, with this command as the receiver.
 * It splits the text reply on ';' into a map with the keys "fwVersion" and "hwVersion".
 */
package app.device.command;

import android.support.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.ReadHelper;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;

import java.util.HashMap;
import java.util.Map;

public class FirmwareVersionCommand extends RealCommand {
    public FirmwareVersionCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback listener) {
        super(device, request, listener);
    }

    @Override
    public void execute() {
        ReadHelper.getInstance().readFWVersion(device, this);
    }

    @Override
    public void onResponse(byte[] data) {
        try {
            String info = new String(data);
            String[] items = info.split(";");
            Map<String, Object> result = new HashMap<>();

            // Both items are required: "1.2.1.0027;2.0" yields fwVersion "1.2.1.0027" and
            // hwVersion "2.0". A reply without ';' makes items[1] throw, which ends in
            // onDataParseError.
            result.put("fwVersion", items[0]);
            result.put("hwVersion", items[1]);
            onComplete(result);

        } catch (Exception e) {
            onDataParseError(data);
        }
    }

    @Override
    public void parseResponse(byte[] data) {
        if (data != null) {
            parse(data);
        }
    }

    @Override
    public byte[] getRequestData() {
        return null;
    }

    @Override
    public int getType() {
        return 1016;
    }
}
