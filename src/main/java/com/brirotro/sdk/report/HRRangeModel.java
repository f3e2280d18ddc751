package com.brirotro.sdk.report;

/** One heart-rate band of a report: its bounds, the AFib time and episodes and the time spent in it. */
public class HRRangeModel {
    public int min;
    public int max;
    public long AFDuration;
    public int AFEpisode;
    public long HRDuration;
    public float HRPercentage;
}
