package app.sdk.core.process.interceptor.baseline;

import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;

import app.sdk.core.process.interceptor.Interceptor;

/**
 * Removes baseline offset from the ECG: each sample's "ecg" values are shifted by their mean.
 * Turned off (enabled = false) when the patch runs its own baseline algorithm.
 */
public class BaselineInterceptor extends Interceptor {
    public Device device;

    public BaselineInterceptor(Device device) {
        this.device = device;
    }

    @Override
    public SampleData intercept(SampleData sample) {
        int[] ecg = (int[]) sample.getData("ecg");
        if (ecg == null || ecg.length == 0) {
            return sample;
        }
        long sum = 0;
        for (int value : ecg) {
            sum += value;
        }
        int mean = (int) (sum / ecg.length);
        int[] result = new int[ecg.length];
        for (int i = 0; i < ecg.length; i++) {
            result[i] = ecg[i] - mean;
        }
        sample.putData("ecg", result);
        return sample;
    }
}
