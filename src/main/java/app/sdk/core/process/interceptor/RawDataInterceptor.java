package app.sdk.core.process.interceptor;

import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;

import app.sdk.core.data.DataDispatcher;

/**
 * Reports each sample as it came from the protocol layer (onReceiveRawData), before the later
 * steps change it.
 */
public class RawDataInterceptor extends Interceptor {
    public Device device;
    public DataDispatcher dispatcher;

    public RawDataInterceptor(Device device, DataDispatcher dispatcher) {
        this.device = device;
        this.dispatcher = dispatcher;
    }

    @Override
    public SampleData intercept(SampleData sample) {
        dispatcher.dispatchRaw(device, sample);
        return sample;
    }
}
