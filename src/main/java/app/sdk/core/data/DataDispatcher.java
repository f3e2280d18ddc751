package app.sdk.core.data;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.Event;
import com.brirotro.sdk.model.SampleData;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the stream's results to the app's listener: samples and events through onReceiveData
 * (under "data" and "event"), the raw sample through onReceiveRawData and the short live summary
 * through onReceiveSimpleData. Without a listener nothing is sent.
 */
public class DataDispatcher {
    public DataReceiveListener listener;

    public void setListener(DataReceiveListener listener) {
        this.listener = listener;
    }

    public void dispatchSample(Device device, SampleData sample) {
        if (listener != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("data", sample);
            listener.onReceiveData(device, map);
        }
    }

    public void dispatchEvent(Device device, Event event) {
        if (listener != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("event", event);
            listener.onReceiveData(device, map);
        }
    }

    public void dispatchRaw(Device device, SampleData sample) {
        if (listener != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("data", sample);
            listener.onReceiveRawData(device, map);
        }
    }

    public void dispatchSimple(Device device, Map<String, Object> summary) {
        if (listener != null) {
            listener.onReceiveSimpleData(device, summary);
        }
    }
}
