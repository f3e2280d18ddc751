package com.brirotro.cardiacscout.view

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * A WebView that tells a listener when the page has been scrolled to (near) its end and when it
 * is scrolled away from there again.
 */
class NewWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    interface ScrollListener {
        fun onNearBottom()

        fun onScrolledAway()
    }

    private var scrollListener: ScrollListener? = null
    private var nearBottom = false

    fun setOnScrollChangeListener(listener: ScrollListener?) {
        scrollListener = listener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        val listener = scrollListener ?: return
        // Within 10 px (density-scaled) of the end of the rendered content counts as the bottom.
        val contentBottom = contentHeight * resources.displayMetrics.density
        val atBottom = contentBottom - (height + t) <= 10 * resources.displayMetrics.density
        if (atBottom && !nearBottom) {
            nearBottom = true
            listener.onNearBottom()
        } else if (!atBottom && nearBottom) {
            nearBottom = false
            listener.onScrolledAway()
        }
    }
}
