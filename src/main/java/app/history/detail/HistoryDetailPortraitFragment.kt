/*
 * Portrait view of one recorded event, the counterpart of the landscape fragment, with the same
 * presenter type and the same argument key. Besides showing the ECG samples, heart rate, time and
 * sample rate, it shows a report value in a given color. Its "learn more" and share buttons hand
 * off to the presenter, which opens the information or makes a PDF.
 */
package app.history.detail

import android.os.Bundle
import app.base.ui.BaseMvpFragment
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.contract.HistoryDetailContract
import com.brirotro.cardiacscout.model.EventModel
import com.brirotro.cardiacscout.presenter.HistoryDetailPresenterChild
import kotlinx.android.synthetic.main.activity_history_detail_portrait.*

class HistoryDetailPortraitFragment : BaseMvpFragment<HistoryDetailContract.DetailPresenter>(), HistoryDetailContract.HistoryDetailView {


    private val layoutId = R.layout.activity_history_detail_portrait


    companion object {
        fun newInstance(eventModel: EventModel):HistoryDetailPortraitFragment{
            var fragment = HistoryDetailPortraitFragment()
            var data = Bundle()
            data.putParcelable("eventModel",eventModel)
            fragment.arguments = data
            return fragment
        }
    }

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun bindEvents() {
        // Click handlers only forward to the presenter; this view holds no state of its own.
        tvLearn.setOnClickListener {
            presenter.openLearnMore()
        }
        tvShare.setOnClickListener {
            presenter.makePdf()
        }
        // ECG center changes go to the presenter, the same as in the landscape layout.
        viewEcg.setOnCenterChangedListener(presenter)

    }

    override fun initViews() {

    }

    override fun showEcgPoints(points: java.util.ArrayList<Float>) {
        // Clearing first means a new set of points replaces the old trace.
        viewEcg.clearSamples()
        viewEcg.addSamples(points)
    }

    override fun setHeartRate(value: String) {
        tvHeart.text = value

    }

    override fun setSampleRate(sampleRate: Int) {
        viewEcg.setSampleRate(sampleRate)
    }

    override fun setReportColor(color: Int) {
        // The label and the value are colored together so that they always match.
        tvReport.setTextColor(color)
        tvReportValue.setTextColor(color)

    }

    override fun setReportValue(value: String) {
        tvReportValue.text = value

    }

    override fun createPresenter(): HistoryDetailPresenterChild {
        return HistoryDetailPresenterChild(this)
    }

    override fun setTime(value: String) {
        tvTime.text = value

    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


}
