/*
 * Reads device information through ReadHelper, with this command as the receiver. It turns the
 * semicolon-separated text reply into a map keyed by InfoField names, plus the full text under
 * "info".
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

public class DeviceInfoCommand extends RealCommand {
    /**
     * The i-th reply item is stored under the i-th constant's name, so reordering the constants
     * changes which value lands under which key.
     */
    public enum InfoField {
        manufacturer,
        model,
        ecgSamplingFrequency,
        encryption,
        magnification,
        hasHR,
        accSamplingFrequency,
        accSamplingAccuracy,
    }

    public DeviceInfoCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback listener) {
        super(device, request, listener);
    }

    @Override
    public void execute() {
        ReadHelper.getInstance().readDeviceInfo(device, this);
    }

    @Override
    public void onResponse(byte[] data) {
        try {
            String info = new String(data);
            String[] items = info.split(";");
            Map<String, Object> result = new HashMap<>();

            // Stops at the shorter list: "X;Y;250" fills manufacturer, model and
            // ecgSamplingFrequency only, and any extra items are ignored.
            for (int i = 0; i < items.length && i < InfoField.values().length; i++) {
                result.put(InfoField.values()[i].toString(), items[i]);
            }
            result.put("info", new String(data));
            onComplete(result);

        } catch (Exception e) {
            // Any exception, such as new String on a null array, reports the data as a parse error
            // instead of completing.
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
        return 1018;
    }
}
