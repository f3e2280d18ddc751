package app.sdk.core.process.interceptor.smooth;

import com.brirotro.sdk.model.SampleData;

import app.sdk.core.process.interceptor.Interceptor;

/**
 * Smooths the "ecg" values with a three-point moving average; the first and last value keep
 * the average of the two points they have.
 */
public class EcgSmoothInterceptor extends Interceptor {

    @Override
    public SampleData intercept(SampleData sample) {
        int[] ecg = (int[]) sample.getData("ecg");
        if (ecg == null || ecg.length < 2) {
            return sample;
        }
        int[] result = new int[ecg.length];
        for (int i = 0; i < ecg.length; i++) {
            int from = Math.max(0, i - 1);
            int to = Math.min(ecg.length - 1, i + 1);
            long sum = 0;
            for (int j = from; j <= to; j++) {
                sum += ecg[j];
            }
            result[i] = Math.round((float) sum / (to - from + 1));
        }
        sample.putData("ecg", result);
        return sample;
    }
}
