/*
 * Builds both detail presenters and both views on PDFMakeContract, so each screen shares the PDF
 * contract types.
 */
package com.brirotro.cardiacscout.contract

import com.brirotro.cardiacscout.view.DragEcgView

interface HistoryDetailContract {
    /**
     * Both presenters extend PDFMakeContract.Presenter. DetailPresenter also receives DragEcgView
     * centre changes alongside learn more and the PDF report.
     */
    interface Presenter : PDFMakeContract.Presenter {

        fun toggleMark()

        fun switchTab(tag: String)

        fun openNote()

    }

    interface DetailPresenter : PDFMakeContract.Presenter, DragEcgView.OnCenterChangedListener {
        fun openLearnMore()

        fun makePdf()
    }


    interface HistoryDetailView : PDFMakeContract.PDFMakeView {
        fun setReportValue(value: String)

        fun setTime(value: String)

        /**
         * The sample rate is passed as an Int alongside the points from showEcgPoints.
         */
        fun setSampleRate(sampleRate: Int)

        fun setReportColor(color: Int)

        fun setHeartRate(value: String)

        /**
         * Points arrive as a boxed ArrayList of Float, not a FloatArray.
         */
        fun showEcgPoints(points: ArrayList<Float>)
    }

    interface HistoryDetailEditView : PDFMakeContract.PDFMakeView {

        fun setDate(time: String)

        fun setStarred(isEvent: Boolean)

        /**
         * The recording range arrives as a preformatted string.
         */
        fun setRecordingValue(rangeTime: String)
    }
}
