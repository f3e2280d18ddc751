/*
 * Base for the top alert panels: each subclass supplies a layout id and a setupView hook, and
 * every constructor runs both through inflateLayout right after the ConstraintLayout super call.
 * The panel swallows all touches and keeps a lazily built id-to-view map.
 */
package com.brirotro.cardiacscout.app.topview

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import java.util.HashMap

abstract class BaseTopView : ConstraintLayout {

    constructor(context: Context?) : super(context) {
        inflateLayout()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        inflateLayout()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context,
            attrs,
            defStyleAttr) {

        inflateLayout()
    }

    /**
     * Runs inside the base constructor, before any subclass property initializers, so layoutId and
     * setupView must not rely on values those initializers set.
     */
    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(layoutId, this, true)
        setupView()
    }

    abstract val layoutId: Int

    abstract fun setupView()

    // Consume every touch so it does not reach the views underneath
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return true
    }

    private var viewCache: HashMap<Int, View>? = null

    open fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // An id missing from the layout is stored as null, which reads back as a miss, so that id
        // is searched again on the next call.
        var view = viewCache!!.get(id)
        if (view == null) {
            view = findViewById<View>(id)
            viewCache!!.put(id, view)
        }
        return view
    }

    open fun clearViews() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }
}
