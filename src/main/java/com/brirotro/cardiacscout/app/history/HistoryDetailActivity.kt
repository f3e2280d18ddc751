/*
 * Shows one recorded event's detail: the date and recording range are set by
 * HistoryDetailPresenter, and a star icon reflects whether the event is marked. Orientation picks
 * which tab the presenter shows. Portrait keeps the toolbar and uses the first tag, while
 * landscape hides the toolbar, goes full screen and uses the second. Tapping the star toggles the
 * mark through the presenter, and any toolbar menu item opens the note.
 */
package com.brirotro.cardiacscout.app.history

import android.content.res.Configuration
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import com.brirotro.baselibrary.base.MVPBaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.contract.HistoryDetailContract
import com.brirotro.cardiacscout.presenter.HistoryDetailPresenter

class HistoryDetailActivity : MVPBaseActivity<HistoryDetailContract.Presenter>(), HistoryDetailContract.HistoryDetailEditView {

    override fun setRecordingValue(rangeTime: String) {
        findViewById<TextView>(R.id.tvRecordingValue).text = rangeTime
    }

    override fun initEvents() {
        super.initEvents()
        var orientation = resources.configuration.orientation
        // Orientations other than portrait and landscape match neither branch, which leaves the
        // toolbar and tab as they are.
        when (orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {//竖屏
                toolbar!!.visibility = View.VISIBLE
                presenter.switchTab("HistoryDetailActivity_TAG1")
            }
            Configuration.ORIENTATION_LANDSCAPE -> {//横屏
                toolbar!!.visibility = View.GONE
                presenter.switchTab("HistoryDetailActivity_TAG2")
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }


    }

    override fun initData() {
        findViewById<ImageView>(R.id.ivStar).setOnClickListener {
            presenter.toggleMark()
        }

        toolbar!!.setOnMenuItemClickListener {
            presenter.openNote()
            false
        }

    }

    override fun initViews() {
        toolbar!!.inflateMenu(R.menu.menu_history_detail)

    }

    override fun setStarred(isEvent: Boolean) {
        if (isEvent) {
            findViewById<ImageView>(R.id.ivStar).setImageResource(R.mipmap.ic_star_yellow)
        } else {
            findViewById<ImageView>(R.id.ivStar).setImageResource(R.mipmap.ic_star)
        }
    }

    /**
     * Runs only when the activity handles orientation changes itself instead of being recreated;
     * unlike initEvents, the portrait branch clears the fullscreen flag that an earlier landscape
     * switch added.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        var orientation = newConfig.orientation
        when (orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {//竖屏
                toolbar!!.visibility = View.VISIBLE
                presenter.switchTab("HistoryDetailActivity_TAG1")
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
            Configuration.ORIENTATION_LANDSCAPE -> {//横屏
                toolbar!!.visibility = View.GONE
                presenter.switchTab("HistoryDetailActivity_TAG2")
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_history_detail
    }

    override fun setDate(time: String) {
        findViewById<TextView>(R.id.tvDate).text = time
    }

    override fun createPresenter(): HistoryDetailPresenter {
        return HistoryDetailPresenter(this)
    }
}
