package com.brirotro.cardiacscout.contract

import com.brirotro.cardiacscout.view.DragEcgView

interface HistoryDetailContract {
    /**
     * Both presenters extend PDFMakeContract.Presenter. DetailPresenter also receives DragEcgView
     * centre changes alongside zoom.
     */
    interface Presenter : PDFMakeContract.Presenter {

        fun onShare()

        fun exportFile(title: String)

        fun onEdit()

    }

    interface DetailPresenter : PDFMakeContract.Presenter, DragEcgView.OnCenterChangedListener {
        fun onZoomIn()

        fun onZoomOut()
    }


    /**
     * Both detail views extend PDFMakeView.
     */
    interface HistoryDetailView : PDFMakeContract.PDFMakeView {
        fun showDate(date: String)

        fun showTime(time: String)

        fun showDuration(duration: Int)

        fun showHeartRate(rate: Int)

        fun showPatientName(name: String)

        /**
         * The waveform is passed as a boxed ArrayList<Float>.
         */
        fun showWaveform(waveform: ArrayList<Float>)
    }

    interface HistoryDetailEditView : PDFMakeContract.PDFMakeView {

        fun showTitle(title: String)

        fun setSaveEnabled(save: Boolean)

        fun showNote(note: String)
    }
}
