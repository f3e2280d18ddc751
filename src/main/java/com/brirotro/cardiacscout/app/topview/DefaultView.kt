/*
 * Idle panel that sets its tvMessage text to one of three fixed string resources and opens the
 * tutorials screen when that text is tapped. setupView runs from the base constructor, shows the
 * first message and installs the tap handler; the owner switches messages later through
 * showMessage1 to showMessage3.
 */
package com.brirotro.cardiacscout.app.topview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.brirotro.cardiacscout.R as AppIds
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.app.tutorials.TutorialsActivity
import java.util.HashMap

class DefaultView : BaseTopView {

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context,
            attrs,
            defStyleAttr)

    override val layoutId: Int get() = R.layout.layout_top_view_default

    override fun setupView() {
        showMessage1()
        // Only a tap on the message text opens tutorials; other touches on the panel are swallowed
        // by the base class.
        findCachedView(AppIds.id.tvMessage)!!.setOnClickListener { openTutorials() }
    }

    fun showMessage1() {
        val tvMessage = findCachedView(AppIds.id.tvMessage) as TextView
        tvMessage.setText(R.string.top_view_default1)
    }

    fun showMessage2() {
        val tvMessage = findCachedView(AppIds.id.tvMessage) as TextView
        tvMessage.setText(R.string.top_view_default2)
    }

    fun showMessage3() {
        val tvMessage = findCachedView(AppIds.id.tvMessage) as TextView
        tvMessage.setText(R.string.top_view_default3)
    }

    private fun openTutorials() {
        context.startActivity(TutorialsActivity.createIntent(context))
    }

    /**
     * This initializer runs after the base constructor, so the map built during setupView is
     * replaced by null here and tvMessage is found again on its next lookup.
     */
    private var viewCache42: HashMap<Int, View>? = null

    override fun findCachedView(id: Int): View? {
        if (viewCache42 == null) {
            viewCache42 = HashMap()
        }
        var view = viewCache42!!.get(id)
        if (view == null) {
            view = findViewById<View>(id)
            viewCache42!!.put(id, view)
        }
        return view
    }

    override fun clearViews() {
        if (viewCache42 != null) {
            viewCache42!!.clear()
        }
    }
}
