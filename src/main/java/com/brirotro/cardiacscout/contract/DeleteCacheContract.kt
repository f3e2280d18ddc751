package com.brirotro.cardiacscout.contract

import app.pager.UiView
import com.brirotro.baselibrary.listener.IMVPBasePresenter

interface DeleteCacheContract {

    interface Presenter : IMVPBasePresenter {

        fun cancelDelete()

        fun deleteCache()

        fun deleteAll()
    }

    interface DeleteCacheView : UiView {

        /**
         * Size and result arrive as ready-to-show strings, not numbers.
         */
        fun showCacheSize(cacheSize: String)

        fun showDeleteResult(tip: String)

    }
}
