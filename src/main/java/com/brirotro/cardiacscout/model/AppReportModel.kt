/*
 * Builds a ReportModel by copying every summary figure from another one: AF totals and burden,
 * heart rate, recording span, pauses and ranges. It adds accountId and createTime, both null after
 * construction.
 */
package com.brirotro.cardiacscout.model

import com.brirotro.sdk.report.ReportModel

class AppReportModel(model: ReportModel) : ReportModel() {
    var accountId: Int? = null
    var createTime: Long? = null

    init {
        totalAF = model.totalAF
        longestAFDuration = model.longestAFDuration
        AFBurden = model.AFBurden
        HRDuringLongestAFEpisode = model.HRDuringLongestAFEpisode
        averageHR = model.averageHR
        recordingDuration = model.recordingDuration
        recordingStartTime = model.recordingStartTime
        recordingEndTime = model.recordingEndTime
        totalPause = model.totalPause
        longestPauseDuration = model.longestPauseDuration
        // Assigned by reference, so both reports share the source's HRRangeModels object.
        HRRangeModels = model.HRRangeModels
    }
}
