/*
 * Keeps per-device detection state between handle calls: a sliding window of recent intervals, the
 * run of positives before an event opens, the open AFib event with samples waiting to be appended,
 * and a running heart-rate sum. handle is fed one sample at a time in arrival order. Pauses are
 * emitted at once, and AFib state advances only after the window is full. The start and end
 * thresholds are static, so changing them affects every handler.
 */
package com.brirotro.sdk.data.stream.afib;

import android.util.Log;

import com.brirotro.sdk.core.BrirotroLibrary;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.Event;
import com.brirotro.sdk.model.SampleData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds AFib and Pause events in one device's samples from their RR intervals ("rri", ms).
 * <p>
 * AFib: after each sample the last {@link #WINDOW} intervals are classified; an event starts
 * after startCount positive results in a row (its start is the first of them) and ends after
 * endCount negative results in a row (its end is the last positive sample). It is reported when
 * it starts (Start), every {@link #APPEND_SAMPLES} samples while it lasts (Append) and when it
 * ends (End). Pause: an interval of {@link #PAUSE_MS} or longer is one finished event.
 * Lead-off samples are skipped.
 */
public class EventHandler {
    public static final String TAG = "EventHandler";
    public static final int WINDOW = 50;
    public static final int PAUSE_MS = 2000;
    public static final int APPEND_SAMPLES = 60;

    /**
     * Read at each decision and copied into each new event's extras as "start/end".
     */
    public static volatile int startCount = 10;
    public static volatile int endCount = 5;
    public static volatile boolean loggable;

    public static void setStartCondition(int start, int end) {
        startCount = start;
        endCount = end;
    }

    public static void setLoggable(boolean isLoggable) {
        loggable = isLoggable;
    }

    public Device device;
    public boolean flash;
    public ArrayDeque<Integer> window = new ArrayDeque<>();
    public List<SampleData> positives = new ArrayList<>();
    public List<SampleData> pending = new ArrayList<>();
    public int negatives;
    public Event afib;
    public long lastPositiveTime;
    public int hrSum;
    public int hrCount;

    public EventHandler(Device device, boolean flash) {
        this.device = device;
        this.flash = flash;
    }

    /** The events this sample starts, continues or ends; empty when none. */
    public List<Event> handle(SampleData sample) {
        List<Event> events = new ArrayList<>();
        Boolean leadOn = (Boolean) sample.getData("leadOn");
        Long time = (Long) sample.getData("time");
        int[] rri = (int[]) sample.getData("rri");
        // A missing field or lead off returns before any state changes, so the window and the
        // counters do not advance.
        if (leadOn == null || !leadOn || time == null || rri == null) {
            return events;
        }
        // offset is the sum of the earlier valid intervals in this sample. For rri {800, 2500}, a
        // pause starts at time+800 and ends at time+3300.
        long offset = 0;
        for (int rr : rri) {
            // Non-positive intervals are left out of both the window and the offset.
            if (rr <= 0) {
                continue;
            }
            if (rr >= PAUSE_MS) {
                events.add(pause(sample, time + offset, rr));
            }
            offset += rr;
            window.addLast(rr);
            if (window.size() > WINDOW) {
                window.removeFirst();
            }
        }
        // No classification runs until 50 valid intervals have arrived.
        if (window.size() < WINDOW) {
            return events;
        }
        // The classifier receives the window in seconds (800 becomes 0.8), and only a result of 1
        // counts as positive.
        boolean positive = BrirotroLibrary.afib_predict(windowSeconds()) == 1;
        if (positive) {
            negatives = 0;
            lastPositiveTime = time;
            addHr(sample);
            if (afib == null) {
                // With startCount 10, the tenth positive in a row opens the event. Its start is
                // the first positive's time, and all ten samples become its data.
                positives.add(sample);
                if (positives.size() >= startCount) {
                    afib = newEvent(Event.EventType.AFib, (Long) positives.get(0).getData("time"));
                    afib.eventTag = Event.Tag.Start;
                    afib.endTime = time;
                    afib.dataList.addAll(positives);
                    positives.clear();
                    events.add(report(afib));
                }
            } else {
                // While an event is open, each positive waits here and goes out as an Append once
                // 60 have gathered. Any leftovers go out with the End.
                pending.add(sample);
                if (pending.size() >= APPEND_SAMPLES) {
                    events.add(append());
                }
            }
        } else {
            // A negative breaks the run of positives. With no open event, the heart-rate sum is
            // also cleared, so the average counts only the current run.
            positives.clear();
            if (afib == null) {
                hrSum = 0;
                hrCount = 0;
            }
            if (afib != null) {
                negatives++;
                // Any positive resets negatives, so this needs endCount negatives in a row. The
                // end time is the last positive's time, not this sample's.
                if (negatives >= endCount) {
                    // The copy keeps the start time and therefore the eventId, so Start, Append
                    // and End reports can be matched.
                    Event end = copyOf(afib);
                    end.eventTag = Event.Tag.End;
                    end.endTime = lastPositiveTime;
                    end.dataList.addAll(pending);
                    events.add(report(end));
                    afib = null;
                    pending.clear();
                    // Cleared only after report has used the sum for the End's average.
                    hrSum = 0;
                    hrCount = 0;
                    negatives = 0;
                }
            }
        }
        return events;
    }

    private Event append() {
        Event event = copyOf(afib);
        event.eventTag = Event.Tag.Append;
        event.endTime = lastPositiveTime;
        event.dataList.addAll(pending);
        pending.clear();
        return report(event);
    }

    private Event pause(SampleData sample, long start, int rr) {
        Event event = newEvent(Event.EventType.Pause, start);
        event.eventTag = Event.Tag.End;
        event.endTime = start + rr;
        // Beats per minute implied by the one interval: 2500 ms gives 24.
        event.avgHeartRate = 60000f / rr;
        event.dataList.add(sample);
        return report(event);
    }

    private Event newEvent(Event.EventType type, long startTime) {
        Event event = new Event();
        event.device = device;
        event.eventType = type;
        event.flash = flash;
        event.startTime = startTime;
        event.eventId = startTime;
        event.extras = startCount + "/" + endCount;
        return event;
    }

    private Event copyOf(Event source) {
        Event event = newEvent(source.eventType, source.startTime);
        event.avgHeartRate = source.avgHeartRate;
        return event;
    }

    private void addHr(SampleData sample) {
        Object hr = sample.getData("HR");
        if (hr instanceof Integer && (Integer) hr > 0) {
            hrSum += (Integer) hr;
            hrCount++;
        }
        if (afib != null && hrCount > 0) {
            afib.avgHeartRate = (float) hrSum / hrCount;
        }
    }

    private Event report(Event event) {
        // Recomputed at each report, so an AFib event's average covers every positive counted
        // since its run began.
        if (event.eventType == Event.EventType.AFib && hrCount > 0) {
            event.avgHeartRate = (float) hrSum / hrCount;
        }
        if (loggable) {
            Log.i(TAG, String.valueOf(event));
        }
        return event;
    }

    private double[] windowSeconds() {
        double[] seconds = new double[window.size()];
        int i = 0;
        for (int rr : window) {
            seconds[i++] = rr / 1000.0;
        }
        return seconds;
    }
}
