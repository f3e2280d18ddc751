package app.sdk.core.process.interceptor.db;

import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;

import app.sdk.core.data.DataDispatcher;
import app.sdk.core.process.interceptor.Interceptor;

/**
 * Tags each sample with the device it belongs to before the app stores it: id, serial, name
 * and model, where the protocol layer left them empty.
 */
public class DbInterceptor extends Interceptor {
    public Device device;
    public DataDispatcher dispatcher;

    public DbInterceptor(Device device, DataDispatcher dispatcher) {
        this.device = device;
        this.dispatcher = dispatcher;
    }

    @Override
    public SampleData intercept(SampleData sample) {
        if (sample.deviceID == null) {
            sample.deviceID = device.getId();
        }
        if (sample.deviceSN == null) {
            sample.deviceSN = device.getSn();
        }
        if (sample.deviceName == null) {
            sample.deviceName = device.getName();
        }
        if (sample.deviceModel == null) {
            sample.deviceModel = device.getModel();
        }
        return sample;
    }
}
