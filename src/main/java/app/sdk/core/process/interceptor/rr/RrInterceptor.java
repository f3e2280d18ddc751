package app.sdk.core.process.interceptor.rr;

import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;

import app.sdk.core.process.interceptor.Interceptor;

/**
 * Puts the mean RR interval (ms, over the sample's non-zero "rri" values) under "RR", and when
 * the patch sent no heart rate, the rate it gives (60000 / RR) under "HR".
 */
public class RrInterceptor extends Interceptor {
    public Device device;

    public RrInterceptor(Device device) {
        this.device = device;
    }

    @Override
    public SampleData intercept(SampleData sample) {
        int[] rri = (int[]) sample.getData("rri");
        if (rri == null) {
            return sample;
        }
        long sum = 0;
        int count = 0;
        for (int value : rri) {
            if (value > 0) {
                sum += value;
                count++;
            }
        }
        if (count == 0) {
            return sample;
        }
        float rr = (float) sum / count;
        sample.putData("RR", rr);
        Object hr = sample.getData("HR");
        if (hr == null || ((Integer) hr) <= 0) {
            sample.putData("HR", Math.round(60000f / rr));
        }
        return sample;
    }
}
