/*
 * Runs two manual test flows that each build a synthetic heart event, upload it through
 * SyncDataSource and, on success, post the model on the default EventBus. The AFib button reads
 * ECG rows from an asset file on a background executor, turns each row into a HealthData sample
 * one second apart, syncs them, and then uploads the event from the sync callback. The Pause
 * button fetches health data for a 10-second window twice: once to average heart rate and once to
 * attach as eventData. Both flows show the loading dialog first and dismiss it on the UI thread in
 * every success and error branch.
 */
package com.brirotro.cardiacscout.app.test

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import app.concurrency.AppExecutors
import app.base.error.ApiError
import app.pager.ListListener
import app.pager.Loader
import app.pager.ValueListener
import app.ui.util.Clock
import app.account.AccountManager
import app.database.SyncDataSource
import app.database.SyncDataSource as HealthDataSource
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.model.Account
import com.brirotro.cardiacscout.model.EventModel
import com.brirotro.cardiacscout.model.HealthData
import com.brirotro.sdk.model.Device
import com.brirotro.sdk.model.Event
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.jvm.internal.Ref
import org.greenrobot.eventbus.EventBus

class TestEventActivity : BaseActivity(), View.OnClickListener {

    override fun getLayoutId(): Int= R.layout.activity_test_event

    override fun initEvents() {

    }

    override fun initData() {
        // Both buttons route to onClick below, so their IDs must match its branches.
        findViewById<Button>(R.id.btAFib).setOnClickListener(this)
        findViewById<Button>(R.id.btPause).setOnClickListener(this)
    }

    override fun initViews() {

    }

    override fun handleExtras(bundle: Bundle) {

    }

    companion object {
        /**
         * The Intent carries no extras, so handleExtras has nothing to read.
         */
        fun createIntent(packageContext: Context): Intent {
            return Intent(packageContext, TestEventActivity::class.java)
        }

    }

    override fun onClick(v: View) {
        // Clicks from any other view are ignored.
        when (v.getId()) {
            R.id.btAFib -> runAFibTest()
            R.id.btPause -> runPauseTest()
        }
    }

    private fun runAFibTest(){
        // Without a current account the test does nothing and no loading dialog appears.
        val account = AccountManager.getCurrentAccount(this)?: return
        val device  = Device("id","test",0)
        val startTime= Clock.now()
        // A mutable LongRef lets EventLoader advance the timestamp per sample while
        // EcgLoadCallback later reads the final value as the event end time; e.g. 40 samples from
        // T leave it at T+40000.
        val recordTime= Ref.LongRef()
        recordTime.element=startTime
        showLoading()
        // File reading and parsing run off the main thread; every UI update afterwards goes
        // through runOnUiThread.
        AppExecutors.getInstance().backgroundExecutor().execute(
            EventLoader(account, device, recordTime, startTime)
        )
    }

    // Builds a pause event over a 10-second window starting two minutes ago
    private fun runPauseTest(){
        val account = AccountManager.getCurrentAccount(this)?: return
        val device  = Device("id","test",0)
        val startTime= Clock.now()-2*60*1000
        showLoading()
        val endTime=startTime+10*1000
        SyncDataSource.factory.get(this)
            .getHealthData(this,account,startTime,endTime,object :ListListener<HealthData>{

                override fun onError(error: ApiError) {
                    runOnUiThread {
                        dismissDialog()
                        showText("Faile")
                    }
                }

                override fun onList(respones: List<HealthData>) {
                    // Integer average where a null hr counts as 0 but still counts in the divisor;
                    // e.g. 90, null, 120 gives 210/3 = 70. An empty response yields 0 instead of
                    // dividing by zero.
                    val hr =   if (respones.isNotEmpty()){
                        respones.sumBy { it.hr?:0} /respones.size
                    }else{
                        0
                    }
                    // Event data is passed as null here and filled in from the second query.
                    val model=EventModel(account,device,Event.EventType.Pause,startTime,endTime,hr,null,"10/5/5")


                        // HealthDataSource is an import alias of SyncDataSource, so this repeats
                        // the same query over the same window.
                        HealthDataSource.factory.get(this@TestEventActivity)
                            .getHealthData(this@TestEventActivity,account,startTime,endTime,object :ListListener<HealthData>{

                                override fun onError(error: ApiError) {
                                    runOnUiThread {
                                        dismissDialog()
                                        showText("Failed,Please try again")
                                    }
                                }

                                override fun onList(response: List<HealthData>) {
                                    model.eventData=response
                                  // The model is posted only after eventData is set and the upload succeeds.
                                  SyncDataSource.factory.get(this@TestEventActivity).uploadEvent(null,model,object :
                                      ValueListener<EventModel> {
                                      // The returned result is not used; the locally built model
                                      // is what gets posted.
                                      override fun onValue(result: EventModel?) {
                                          runOnUiThread {
                                              EventBus.getDefault().post(model)
                                              dismissDialog()
                                              showText("Success")
                                          }
                                      }

                                      override fun onError(error: ApiError) {
                                          runOnUiThread {
                                              dismissDialog()
                                              showText("Failed,Please try again")
                                          }
                                      }
                                  })

                                }
                            })

                }
            })

    }

    // Uploads a random number of ECG samples from the assets file, then posts an AFib event covering them
    private inner class EventLoader(
        private val account: Account,
        private val device: Device,
        private val recordTime: Ref.LongRef,
        private val startTime: Long
    ) : Runnable {

        override fun run() {
            var hrSum=0
            val list=ArrayList<HealthData>()
            BufferedReader(InputStreamReader(assets.open("event_ecgs.txt"))).use { reader ->
                var line: String?
                val count=(30..100).random()
                while (reader.readLine().also { line = it } != null) {
                    val data= HealthData()
                    data.accountId=account.accountId
                    data.deviceId=device.id
                    data.deviceName=device.name
                    // Each row holds comma-separated integers, each scaled by 1/1500 to match
                    // magnification below; e.g. "3000, -1500" becomes [2.0, -1.0].
                    val value =line!!.split(",").map { (it.trim().toInt()/1500f) }.toFloatArray()
                    data.ecg=value
                    data.recordTime=recordTime.element
                    // Random heart rate in 90..110 inclusive, accumulated in hrSum for the event's
                    // average.
                    data.hr=(90..110).random()
                    data.magnification=1500
                    hrSum += data.hr!!
                    list.add(data)
                    // Samples are spaced one second apart starting at startTime.
                    recordTime.element+=1000
                    if (list.size>=count){
                        break
                    }
                }
            }
                   // The sum and list are handed to the callback so the event can be built once
                   // syncing reports back.
                   SyncDataSource.factory.get(this@TestEventActivity)
                       .syncHealthData(this@TestEventActivity, list,EcgLoadCallback(hrSum,list))
        }

        /**
         * Loader used as a completion callback: loadMore starts the event upload, while onError
         * ends the flow without uploading.
         */
        private inner class EcgLoadCallback constructor(private val hrSum: Int,private val list:ArrayList<HealthData>):Loader{

            override fun loadMore() {
                // The event spans startTime to one second past the last sample; average heart rate
                // is integer division, e.g. hrSum 3000 over 30 samples gives 100.
                val model=EventModel(account,device,Event.EventType.AFib,
                    startTime,recordTime.element,hrSum / list.size,list,"10/5/5")
                SyncDataSource.factory.get(this@TestEventActivity).uploadEvent(null,model,object :
                    ValueListener<EventModel> {
                    override fun onValue(result: EventModel?) {
                        runOnUiThread {
                            dismissDialog()
                            showText("Success")
                            EventBus.getDefault().post(model)
                        }
                    }

                    override fun onError(error: ApiError) {
                        runOnUiThread {
                            dismissDialog()
                            showText("Failed,Please try again")
                        }

                    }

                })

            }

            /**
             * A failed sample sync ends the flow here, so no event is uploaded.
             */
            override fun onError(error: ApiError) {
                runOnUiThread {
                    dismissDialog()
                    showText("Failed,Please try again")
                }
            }

        }

    }
}
