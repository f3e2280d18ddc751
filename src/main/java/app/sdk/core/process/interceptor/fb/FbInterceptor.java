package app.sdk.core.process.interceptor.fb;

import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;

import app.sdk.core.process.interceptor.Interceptor;

/**
 * Fills the flags a sample must carry for the app when its packet had none: "leadOn" and
 * "flash" default to false.
 */
public class FbInterceptor extends Interceptor {
    public Device device;

    public FbInterceptor(Device device) {
        this.device = device;
    }

    @Override
    public SampleData intercept(SampleData sample) {
        if (sample.getData("leadOn") == null) {
            sample.putData("leadOn", false);
        }
        if (sample.getData("flash") == null) {
            sample.putData("flash", false);
        }
        return sample;
    }
}
