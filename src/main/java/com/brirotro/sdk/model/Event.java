package com.brirotro.sdk.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A rhythm event found in a patch's stream (AFib or Pause): its span, the mean heart rate over it
 * and the samples it covers. An event is reported when it starts (Start), while it goes on
 * (Append) and when it ends (End); eventId (its start time) ties the reports together.
 */
public class Event implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum EventType {
        Unclassified,
        Normal,
        AFib,
        Activity,
        Unknown,
        Pause
    }

    public enum Tag {
        Start,
        Append,
        End
    }

    public long eventId;
    public Device device;
    public EventType eventType = EventType.Unknown;
    public Tag eventTag;
    public Boolean flash;
    public long startTime;
    public long endTime;
    public float avgHeartRate;
    public List<SampleData> dataList = new ArrayList<>();
    public String extras;

    @Override
    public String toString() {
        return "Event{eventId=" + eventId + ", eventType=" + eventType + ", eventTag=" + eventTag + ", flash=" + flash
                + ", startTime=" + startTime + ", endTime=" + endTime + ", avgHeartRate=" + avgHeartRate
                + ", samples=" + dataList.size() + "}";
    }
}
