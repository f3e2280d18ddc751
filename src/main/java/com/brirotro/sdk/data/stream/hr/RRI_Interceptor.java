package com.brirotro.sdk.data.stream.hr;

import com.brirotro.sdk.data.stream.afib.EventHandler;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.Event;
import com.brirotro.sdk.model.SampleData;

import app.sdk.core.data.DataDispatcher;
import app.sdk.core.process.interceptor.Interceptor;

/**
 * Runs each sample's RR intervals through the device's EventHandler and reports the AFib and
 * Pause events it finds (onReceiveData, under "event"). Live and flash samples have separate
 * handlers.
 */
public class RRI_Interceptor extends Interceptor {
    public Device device;
    public DataDispatcher dispatcher;
    public boolean flash;
    public EventHandler eventHandler;

    public RRI_Interceptor(Device device, DataDispatcher dispatcher, boolean flash) {
        this.device = device;
        this.dispatcher = dispatcher;
        this.flash = flash;
        this.eventHandler = new EventHandler(device, flash);
    }

    @Override
    public SampleData intercept(SampleData sample) {
        for (Event event : eventHandler.handle(sample)) {
            dispatcher.dispatchEvent(device, event);
        }
        return sample;
    }

    @Override
    public void stop() {
        eventHandler = new EventHandler(device, flash);
    }
}
