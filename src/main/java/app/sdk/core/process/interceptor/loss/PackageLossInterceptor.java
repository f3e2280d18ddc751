package app.sdk.core.process.interceptor.loss;

import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;

import app.sdk.core.data.DataDispatcher;
import app.sdk.core.process.interceptor.Interceptor;

/**
 * Counts the packets missing before each sample: the patch sends one packet a second, so a gap
 * of n seconds since the previous sample means n - 1 were lost. The count goes into the sample
 * under "key_package_lost". Live and flash samples are counted by separate instances.
 */
public class PackageLossInterceptor extends Interceptor {
    public static final String KEY = "key_package_lost";
    public static final long PERIOD_MS = 1000L;

    public Device device;
    public DataDispatcher dispatcher;
    public boolean flash;
    public long lastTime = -1;

    public PackageLossInterceptor(Device device, DataDispatcher dispatcher, boolean flash) {
        this.device = device;
        this.dispatcher = dispatcher;
        this.flash = flash;
    }

    @Override
    public SampleData intercept(SampleData sample) {
        Long time = (Long) sample.getData("time");
        long lost = 0;
        if (time != null && lastTime >= 0 && time > lastTime) {
            lost = Math.max(0, Math.round((time - lastTime) / (double) PERIOD_MS) - 1);
        }
        if (time != null) {
            lastTime = time;
        }
        sample.putData(KEY, lost);
        return sample;
    }

    @Override
    public void stop() {
        lastTime = -1;
    }
}
