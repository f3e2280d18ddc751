/*
 * Disconnection panel that listens on the default EventBus for MutableFlag events and swaps its
 * message between two string resources, while exposing its dismiss button to the owner. It
 * registers once from setupView during construction, registers again on attach if needed, and
 * unregisters on detach, so it gets events only while registered. Handlers run on the main thread,
 * which allows the direct TextView update.
 */
package com.brirotro.cardiacscout.app.topview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.brirotro.cardiacscout.R as AppIds
import app.model.MutableFlag
import com.brirotro.cardiacscout.R
import java.util.HashMap
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DisconnectionView : BaseTopView {

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context,
            attrs,
            defStyleAttr)

    override val layoutId: Int get() = R.layout.layout_top_view_disconnection

    /**
     * Registers with EventBus; registration is renewed on attach and released on detach. The
     * isRegistered check avoids the exception EventBus throws on a second register of the same subscriber.
     */
    override fun setupView() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Re-registers after a detach has removed the subscription, for example when the panel is
     * taken out of a parent and added back.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDetachedFromWindow() {
        // Unregisters first, so no further events are delivered once detach handling begins.
        EventBus.getDefault().unregister(this)
        super.onDetachedFromWindow()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventOnDisconnected(event: MutableFlag) {
        // enabled true picks top_view_disconnect_message and false picks
        // top_view_disconnect_message2; the text stays until the next event.
        if (event.enabled) {
            val tvMessage = findCachedView(AppIds.id.tvMessage) as TextView
            tvMessage.setText(R.string.top_view_disconnect_message)
        } else {
            val tvMessage = findCachedView(AppIds.id.tvMessage) as TextView
            tvMessage.setText(R.string.top_view_disconnect_message2)
        }
    }

    fun setDismissOnClickListener(l: View.OnClickListener) {
        val btDismiss = findCachedView(AppIds.id.btDismiss) as Button
        btDismiss.setOnClickListener(l)
    }

    /**
     * Its initializer runs after the base constructor, so it starts null and is built on the first
     * lookup.
     */
    private var viewCache43: HashMap<Int, View>? = null

    override fun findCachedView(id: Int): View? {
        if (viewCache43 == null) {
            viewCache43 = HashMap()
        }
        var view = viewCache43!!.get(id)
        if (view == null) {
            view = findViewById<View>(id)
            viewCache43!!.put(id, view)
        }
        return view
    }

    override fun clearViews() {
        if (viewCache43 != null) {
            viewCache43!!.clear()
        }
    }
}
