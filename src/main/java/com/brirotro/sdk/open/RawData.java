package com.brirotro.sdk.open;

import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;

/**
 * A decoded sample as it left the protocol layer, posted on the SDK bus before the stream's
 * interceptors run.
 */
public class RawData {
    public SampleData sampleData;
    public Device device;

    public RawData(SampleData sampleData, Device device) {
        this.sampleData = sampleData;
        this.device = device;
    }
}
