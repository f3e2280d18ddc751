/*
 * Landscape view of one recorded event in an MVP pair: the base fragment inflates the layout
 * returned here and creates a HistoryDetailPresenterChild that drives the view. The presenter
 * pushes ECG samples, sample rate, heart rate and time into the views. Scrolling the ECG view
 * reports center changes back to the presenter. This layout has no report fields, so the report
 * callbacks do nothing.
 */
package app.history.detail

import android.os.Bundle
import app.base.ui.BaseMvpFragment
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.contract.HistoryDetailContract
import com.brirotro.cardiacscout.model.EventModel
import com.brirotro.cardiacscout.presenter.HistoryDetailPresenterChild
import kotlinx.android.synthetic.main.activity_history_detail_land.*

class HistoryDetailLandFragment : BaseMvpFragment<HistoryDetailContract.DetailPresenter>(), HistoryDetailContract.HistoryDetailView {

    private val layoutId = R.layout.activity_history_detail_land


    companion object {
        /**
         * The event is passed as arguments under the key "eventModel", and Android keeps fragment
         * arguments when it recreates the fragment.
         */
        fun newInstance(eventModel: EventModel):HistoryDetailLandFragment{
            var fragment = HistoryDetailLandFragment()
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
        // The presenter itself receives center-change callbacks, so it has to exist before
        // bindEvents runs.
        viewEcg.setOnCenterChangedListener(presenter)
    }

    override fun initViews() {

    }

    override fun showEcgPoints(points: java.util.ArrayList<Float>) {
        // Clears the view before adding, so each call replaces the displayed samples instead of
        // appending to them.
        viewEcg.clearSamples()
        viewEcg.addSamples(points)
    }

    override fun setHeartRate(value: String) {
        tvHeart.text = value
    }

    override fun setSampleRate(sampleRate: Int) {
        viewEcg.setSampleRate(sampleRate)
    }

    override fun setTime(value: String) {
        tvTime.text = value
    }

    // This layout has no report labels, so the color and the value are both ignored.
    override fun setReportColor(color: Int) {

    }

    override fun setReportValue(value: String) {


    }

    override fun createPresenter(): HistoryDetailPresenterChild {
        return HistoryDetailPresenterChild(this)
    }



    override fun onDestroyView() {
        super.onDestroyView()
    }




}
