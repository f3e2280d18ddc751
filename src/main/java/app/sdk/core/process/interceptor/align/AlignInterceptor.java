package app.sdk.core.process.interceptor.align;

import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;

import app.sdk.core.data.DataDispatcher;
import app.sdk.core.process.interceptor.Interceptor;

/**
 * Keeps the stream in time order: a sample no later than the last one passed (a repeat after a
 * retried packet) is dropped.
 */
public class AlignInterceptor extends Interceptor {
    public Device device;
    public DataDispatcher dispatcher;
    public long lastTime = Long.MIN_VALUE;

    public AlignInterceptor(Device device, DataDispatcher dispatcher) {
        this.device = device;
        this.dispatcher = dispatcher;
    }

    @Override
    public SampleData intercept(SampleData sample) {
        Long time = (Long) sample.getData("time");
        if (time == null) {
            return sample;
        }
        if (time <= lastTime) {
            return null;
        }
        lastTime = time;
        return sample;
    }

    @Override
    public void stop() {
        lastTime = Long.MIN_VALUE;
    }
}
