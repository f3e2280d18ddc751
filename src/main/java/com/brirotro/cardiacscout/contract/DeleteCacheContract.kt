/*
 * Sets out a date-range picker: the presenter prompts for start and end dates and confirms the
 * range, and the view shows each chosen date as text.
 */
package com.brirotro.cardiacscout.contract

import app.pager.UiView
import com.brirotro.baselibrary.listener.IMVPBasePresenter

interface DeleteCacheContract {

    interface Presenter : IMVPBasePresenter {

        fun pickStartDate()

        fun pickEndDate()

        fun confirmRange()
    }

    interface DeleteCacheView : UiView {

        /**
         * The chosen dates arrive as ready-to-show strings, not numbers.
         */
        fun showFromDate(value: String)

        fun showToDate(value: String)

    }
}
