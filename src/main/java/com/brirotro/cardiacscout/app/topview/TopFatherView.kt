/*
 * Container that stacks the idle panel, three alert panels (event detection, disconnection, low
 * battery) and a round count badge in one FrameLayout, building them all in every constructor.
 * Callers switch alerts through the synchronized show and hide methods; each alert changes
 * activeCount only when its visibility actually changes, and updateCountBadge then shows that
 * number or hides the badge at zero. Dismiss buttons call StatusViewManager and
 * BluetoothDeviceManager rather than hiding panels directly.
 */
package com.brirotro.cardiacscout.app.topview

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.account.StatusViewManager
import app.device.service.BluetoothDeviceManager
import app.ui.util.AppUtils
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.app.history.HistoryActivity
import java.util.HashMap

class TopFatherView : FrameLayout {

    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context,
            attrs,
            defStyleAttr) {

        initViews()
    }

    /**
     * Created once by the init methods below and never set back to null here, which the !! uses in
     * the show and hide methods rely on.
     */
    var defaultView: DefaultView? = null
    var batteryView: BatteryView? = null
    var disconnectionView: DisconnectionView? = null
    var eventDetectionView: EventDetectionView? = null

    // Number of alert views currently shown, displayed in the badge
    var activeCount = 0
    var countBadge: TextView? = null

    private fun initDefaultView() {
        if (defaultView == null) {
            defaultView = DefaultView(context)
        }
        val params = generateDefaultLayoutParams()
        addView(defaultView, params)
    }

    private fun initEventDetectionView() {
        if (eventDetectionView == null) {
            eventDetectionView = EventDetectionView(context)
            eventDetectionView!!.setDismissOnClickListener(View.OnClickListener { StatusViewManager.getInstance(
                    context!!).resetBatteryAlarm() })
            eventDetectionView!!.setViewOnClickListener(View.OnClickListener {
                StatusViewManager.getInstance(context!!).resetBatteryAlarm()
                context.startActivity(HistoryActivity.createIntent(context))
            })
        }
        val params = generateDefaultLayoutParams()
        addView(eventDetectionView, params)
        eventDetectionView!!.visibility = View.GONE
    }

    private fun initDisconnectionView() {
        if (disconnectionView == null) {
            disconnectionView = DisconnectionView(context)
        }
        // Dismiss calls onReady on the Bluetooth manager, then clears the disconnection alarm; the
        // panel is not hidden here.
        disconnectionView!!.setDismissOnClickListener(View.OnClickListener {
            BluetoothDeviceManager.getInstance(context!!).onReady()
            StatusViewManager.getInstance(context!!).setDisconnectionAlarm(false)
        })
        val params = generateDefaultLayoutParams()
        addView(disconnectionView, params)
        disconnectionView!!.visibility = View.GONE
    }

    private fun initBatteryView() {
        if (batteryView == null) {
            batteryView = BatteryView(context)
        }
        batteryView!!.setDismissOnClickListener(View.OnClickListener { StatusViewManager.getInstance(
                context!!).setLowBatteryAlarm(false) })
        val params = generateDefaultLayoutParams()
        addView(batteryView, params)
        batteryView!!.visibility = View.GONE
    }

    private fun initCountBadge() {
        if (countBadge == null) {
            countBadge = TextView(context)
            countBadge!!.gravity = Gravity.CENTER
            countBadge!!.setTextColor(Color.WHITE)
            countBadge!!.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    AppUtils.spToPx(context, 18f).toFloat())
            countBadge!!.setBackgroundResource(R.drawable.shape_main_count)
        }
        val params = generateDefaultLayoutParams()
        // Top-right corner, 10 dp in from both edges, as a 30 dp square; the text size is 18 sp
        // converted to pixels, so COMPLEX_UNIT_PX adds no further scaling.
        params.gravity = Gravity.RIGHT
        params.rightMargin = AppUtils.dpToPx(context, 10f)
        params.topMargin = AppUtils.dpToPx(context, 10f)
        params.width = AppUtils.dpToPx(context, 30f)
        params.height = AppUtils.dpToPx(context, 30f)

        addView(countBadge, params)
        countBadge!!.visibility = View.GONE
    }

    private fun initViews() {
        // Order sets drawing order, and default FrameLayout params make each panel fill the
        // container: the idle panel sits at the bottom under any visible alert, and the badge is
        // topmost. Alerts and badge start GONE.
        initDefaultView()
        initEventDetectionView()
        initDisconnectionView()
        initBatteryView()
        initCountBadge()
    }

    /**
     * Example: with battery and disconnection both shown, activeCount is 2 and the badge reads
     * "2"; hiding one leaves "1", and hiding both hides the badge.
     */
    private fun updateCountBadge() {
        if (activeCount > 0) {
            countBadge!!.visibility = View.VISIBLE
            countBadge!!.text = activeCount.toString()
        } else {
            countBadge!!.visibility = View.GONE
        }
    }

    /**
     * Locks this instance, so show and hide calls from different threads cannot interleave their
     * visibility checks and counter updates.
     */
    @Synchronized
    fun showEventDetection() {
        // The count rises on every call, even while the panel is already visible; only the call
        // that makes it visible adds to activeCount.
        eventDetectionView!!.incrementCount()
        if (eventDetectionView!!.visibility == View.VISIBLE) {
            return
        }
        eventDetectionView!!.visibility = View.VISIBLE
        activeCount++
        updateCountBadge()
    }

    @Synchronized
    fun showDefault() {
        defaultView!!.showMessage1()
        // Each hide does nothing for a panel already gone, so activeCount drops only for panels
        // that were visible.
        hideDisconnection()
        hideBattery()
        hideEventDetection()
    }

    @Synchronized
    fun hideEventDetection() {
        // The count is reset even when the panel is already hidden, so a later showEventDetection
        // starts again from 1.
        eventDetectionView?.reset()
        if (eventDetectionView!!.visibility == View.GONE) {
            return
        }

        eventDetectionView!!.visibility = View.GONE
        if (activeCount > 0) {
            activeCount--
        }
        updateCountBadge()
    }

    @Synchronized
    fun hideDisconnection() {
        if (disconnectionView!!.visibility == View.GONE) {
            return
        }

        disconnectionView!!.visibility = View.GONE
        if (activeCount > 0) {
            activeCount--
        }
        updateCountBadge()
    }

    @Synchronized
    fun hideBattery() {
        if (batteryView!!.visibility == View.GONE) {
            return
        }

        batteryView!!.visibility = View.GONE
        if (activeCount > 0) {
            activeCount--
        }
        updateCountBadge()
    }

    @Synchronized
    fun showDisconnection() {
        // Resets the idle text to the first message, even when the alert is already visible.
        defaultView!!.showMessage1()

        if (disconnectionView!!.visibility == View.VISIBLE) {
            return
        }

        disconnectionView!!.visibility = View.VISIBLE
        activeCount++
        updateCountBadge()
    }

    @Synchronized
    fun showDefaultMessage2() {
        defaultView!!.showMessage2()
    }

    @Synchronized
    fun showDefaultMessage3() {
        defaultView!!.showMessage3()
    }

    @Synchronized
    fun showBattery() {
        if (batteryView!!.visibility == View.VISIBLE) {
            return
        }

        batteryView!!.visibility = View.VISIBLE
        activeCount++
        updateCountBadge()
    }

    @Synchronized
    fun setEventCount(count: Int) {
        eventDetectionView!!.setCount(count)
        // Zero or less hides the panel and resets its count; a positive value shows it and adds to
        // activeCount only on the change from hidden. Example: setEventCount(4) on a hidden panel
        // shows "4" and adds 1, then setEventCount(0) hides it and subtracts 1.
        if (count <= 0) {
            hideEventDetection()
        } else {
            if (eventDetectionView!!.visibility == View.VISIBLE) {
                return
            }

            eventDetectionView!!.visibility = View.VISIBLE
            activeCount++
            updateCountBadge()
        }
    }

    private var viewCache: HashMap<Int, View>? = null

    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!!.get(id)
        if (view == null) {
            view = findViewById<View>(id)
            viewCache!!.put(id, view)
        }
        return view
    }

    fun clearViews() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }
}
