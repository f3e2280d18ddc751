/*
 * Sends each finished sample to the app through the dispatcher, which wraps it under "data" and
 * drops it when no listener is set.
 */
package app.sdk.core.process.interceptor.post;

import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;

import app.sdk.core.data.DataDispatcher;
import app.sdk.core.process.interceptor.Interceptor;

/**
 * The last step: hands the finished sample to the app (onReceiveData, under "data").
 */
public class PostInterceptor extends Interceptor {
    public Device device;
    public DataDispatcher dispatcher;

    public PostInterceptor(Device device, DataDispatcher dispatcher) {
        this.device = device;
        this.dispatcher = dispatcher;
    }

    @Override
    public SampleData intercept(SampleData sample) {
        dispatcher.dispatchSample(device, sample);
        // Returning the sample lets any step added after this one still run.
        return sample;
    }
}
