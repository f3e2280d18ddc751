package com.brirotro.sdk.report;

import java.util.ArrayList;
import java.util.List;

/** The daily report summary: AFib and pause totals, heart rate and the recording window. */
public class ReportModel {
    public int totalAF;
    public long longestAFDuration;
    public float AFBurden;
    public int HRDuringLongestAFEpisode;
    public int averageHR;
    public long recordingDuration;
    public long recordingStartTime;
    public long recordingEndTime;
    public int totalPause;
    public long longestPauseDuration;
    public List<HRRangeModel> HRRangeModels = new ArrayList<>();
}
