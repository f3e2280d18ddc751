/*
 * Declares empty view and presenter interfaces that HistoryDetailContract extends, giving its
 * screens a shared PDF type.
 */
package com.brirotro.cardiacscout.contract

import app.pager.UiView
import com.brirotro.baselibrary.listener.IMVPBasePresenter

interface PDFMakeContract {

    interface PDFMakeView : UiView {

    }

    interface Presenter : IMVPBasePresenter {
    }
}
