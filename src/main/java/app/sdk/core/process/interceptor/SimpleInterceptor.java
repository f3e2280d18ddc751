/*
 * Builds a six-key summary map from each sample and sends it through the dispatcher's simple-data
 * path, then passes the sample on unchanged.
 */
package app.sdk.core.process.interceptor;

import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;

import java.util.HashMap;
import java.util.Map;

import app.sdk.core.data.DataDispatcher;

/**
 * Reports the live summary of each sample (time, lead, heart rate, RR, activity, flash) through
 * onReceiveSimpleData.
 */
public class SimpleInterceptor extends Interceptor {
    public static final String[] KEYS = {"time", "leadOn", "HR", "RR", "activity", "flash"};
    public Device device;
    public DataDispatcher dispatcher;

    public SimpleInterceptor(Device device, DataDispatcher dispatcher) {
        this.device = device;
        this.dispatcher = dispatcher;
    }

    @Override
    public SampleData intercept(SampleData sample) {
        // A fresh map per sample, holding every key of KEYS even when getData gives null, which
        // HashMap accepts.
        Map<String, Object> summary = new HashMap<>();
        for (String key : KEYS) {
            summary.put(key, sample.getData(key));
        }
        dispatcher.dispatchSimple(device, summary);
        return sample;
    }
}
