package com.brirotro.sdk.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * One decoded sample of a patch stream: the device it came from and its fields by name
 * ("time", "leadOn", "activity", "HR", "RR", "rri", "rwl", "acc", "ecg", "flash", ...).
 */
public class SampleData implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Marker for the key sets of sample fields (see app.stream.parser.ParseKeys). */
    public interface DataKey {
    }

    public String deviceID;
    public String deviceSN;
    public String deviceName;
    public DeviceModel deviceModel;
    public Long time;

    public Map<String, Object> data = new HashMap<>();

    public <T> void putData(String key, T value) {
        data.put(key, value);
    }

    public Object getData(String key) {
        return data.get(key);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(getClass().getSimpleName());
        builder.append(" deviceID=").append(deviceID).append(", deviceSN=").append(deviceSN);
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            builder.append(", ").append(entry.getKey()).append('=');
            Object value = entry.getValue();
            if (value instanceof int[]) {
                builder.append(Arrays.toString((int[]) value));
            } else if (value instanceof Object[]) {
                builder.append(Arrays.toString((Object[]) value));
            } else {
                builder.append(value);
            }
        }
        return builder.toString();
    }
}
