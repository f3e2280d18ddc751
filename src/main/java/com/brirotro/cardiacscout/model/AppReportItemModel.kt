/*
 * Copies one HRRangeModel's range bounds, AF duration, AF episode count (as afCount), HR duration
 * and HR percentage into a ReportModel subclass, once at construction.
 */
package com.brirotro.cardiacscout.model

import com.brirotro.sdk.report.HRRangeModel
import com.brirotro.sdk.report.ReportModel

class AppReportItemModel(model: HRRangeModel) : ReportModel() {
    var min: Int? = null
    var max: Int? = null
    var afDuration: Long? = null
    var afCount: Int? = null
    var hrDuration: Long? = null
    var hrPercentage: Float? = null

    init {
        min = model.min
        max = model.max
        afDuration = model.AFDuration
        afCount = model.AFEpisode
        hrDuration = model.HRDuration
        hrPercentage = model.HRPercentage
    }
}
