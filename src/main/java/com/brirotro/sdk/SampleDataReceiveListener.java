package com.brirotro.sdk;

import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;

/**
 * Receives each decoded sample; isFlash tells a sample replayed from the patch's flash from a
 * live one.
 */
public interface SampleDataReceiveListener {
    void onReceiveSampleData(Device device, boolean isFlash, SampleData sampleData);
}
