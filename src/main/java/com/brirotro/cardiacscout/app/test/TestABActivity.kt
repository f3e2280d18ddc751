/*
 * Replays a recorded RR-interval file through the AFib predictor and scores the predictions
 * against a matching label file. The user picks both files through the system picker.
 * onActivityResult checks the name prefix, stores the Uri and calls startEvaluation, which only
 * proceeds once both Uris are set. evaluateRecords then runs on the background executor: readLines
 * turns each file into a flat list of comma-separated tokens, every 50 RR values give one
 * prediction, and each label is compared with the prediction of its block. The counters and the
 * per-label item list are posted back to the main executor, which updates the TextViews and the
 * adapter built in initViews.
 */
package com.brirotro.cardiacscout.app.test

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.concurrency.AppExecutors
import com.brirotro.cardiacscout.R.id as AppIds
import app.history.item.AfibResultItem
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.sdk.VitalClient
import com.brirotro.sdk.core.BrirotroLibrary
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import kotlin.math.min

class TestABActivity : BaseActivity(), View.OnClickListener {

    /**
     * Set only from onActivityResult after the name check, and both must be non-null before
     * startEvaluation does any work.
     */
    private var rriUri: Uri? = null
    private var afibUri: Uri? = null
    /**
     * Created in initViews; evaluateRecords replaces its whole data set with one AfibResultItem
     * per compared label.
     */
    private lateinit var adapter: FlexibleAdapter<IFlexible<*>>

    private fun evaluateRecords() {
        var rriRecords = readLines(rriUri) ?: return
        var afibRecords = readLines(afibUri) ?: return
        // Returns without touching the UI when either file cannot be read. The rris buffer is
        // reused across blocks, so a trailing block of fewer than 50 values is written but never
        // predicted: with 120 RR values only two predictions are made, and the last 20 values are
        // dropped.
        val rris = DoubleArray(50)
        val afibResults = ArrayList<Int>()
        // Every block of 50 RR intervals yields one prediction
        rriRecords.forEachIndexed { index, value ->
            rris[index%50] = value.toDouble()/1000f
            if ((index%50)==49) {
                val afib = BrirotroLibrary.afib_predict(rris)
                afibResults.add(afib)
            }
        }
        var misaligneMent = 0
        var error = 0
        var right00 = 0
        var right11 = 0
        var wrong01 = 0
        var wrong10 = 0
        val result = ArrayList<IFlexible<*>>()
        // Labels are compared only as far as both sides reach, and label i is judged against
        // prediction i/50. With 2 predictions and 130 labels, max is min(100, 130) = 100, so
        // labels 100 to 129 are ignored; with 2 predictions and 80 labels, max is 80.
        val max = min(afibResults.size * 50 ,afibRecords.size)
        for (i in 0 until max) {
            val afibResult = afibResults[i / 50]
            val afibRecord = afibRecords[i]
            // A "9" label is counted here but matches no branch of the when below, so it never
            // enters the four match counters.
            if ("9" == afibRecord) {
                misaligneMent++
            }
            // error counts every label that differs from the prediction read as a 0/1 digit. For a
            // "9" label with prediction 0, the first test is false != false and the second true !=
            // false, so it counts as an error; a "0" label with prediction 0 does not.
            if ((afibResult == 1) != ("1" == afibRecord) || (afibResult == 0) != ("0" == afibRecord)) {
                error++
            }
            when {
                afibResult == 0 && "0" == afibRecord -> {
                    right00++
                }
                afibResult == 1 && "1" == afibRecord -> {
                    right11++
                }
                afibResult == 0 && "1" == afibRecord -> {
                    wrong01++
                }
                afibResult == 1 && "0" == afibRecord -> {
                    wrong10++
                }
            }
            // One item is added per compared label, in file order, whatever its outcome.
            result+=AfibResultItem(afibResult, afibRecord)
        }

        // Views and the adapter are touched only on the main executor, since this method runs on
        // the background executor.
        AppExecutors.getInstance().mainExecutor().execute {
            findViewById<TextView>(AppIds.tvMis).text = getString(R.string.test_ab_miss, error.toString())
            findViewById<TextView>(AppIds.tvNine).text = getString(R.string.test_ab_nine, misaligneMent.toString())
            findViewById<TextView>(AppIds.tvSum).text = getString(R.string.test_ab_sum, max.toString())
            findViewById<TextView>(AppIds.tvMatch00).text = getString(R.string.test_ab_match00, right00.toString())
            findViewById<TextView>(AppIds.tvMatch11).text = getString(R.string.test_ab_match11, right11.toString())
            findViewById<TextView>(AppIds.tvMissMatch01).text = getString(R.string.test_ab_missmatch01, wrong01.toString())
            findViewById<TextView>(AppIds.tvMissMatch10).text = getString(R.string.test_ab_missmatch10, wrong10.toString())

            adapter.updateDataSet(result)
        }
    }

    /**
     * Called after each accepted pick, so choosing a new file for either side reruns the whole
     * evaluation with the other side's earlier file.
     */
    private fun startEvaluation() {
        if (rriUri==null||afibUri==null) {
            return
        }
        setLoading(false)
        // Reading and prediction run off the main thread, and dismissDialog is posted only after
        // evaluateRecords returns and has queued its own UI update.
        AppExecutors.getInstance().backgroundExecutor().execute {
            evaluateRecords()
            AppExecutors.getInstance().mainExecutor().execute {
                dismissDialog()
            }
        }
    }

    /**
     * Any MIME type is accepted, and whether the file fits is decided later by its display name in
     * onActivityResult. The request code tells the RRI pick (101) from the AFib pick (102) when
     * the result comes back.
     */
    private fun openFilePicker(requestCode: Int) {
        val intent: Intent
        if (Build.VERSION.SDK_INT >= 19) {
            intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        } else {
            intent = Intent(Intent.ACTION_GET_CONTENT)
        }
        intent.type = "*/*"
        startActivityForResult(intent, requestCode)
    }

    /**
     * Initializes the SDK client and shows every counter as 0 until an evaluation posts real
     * values.
     */
    override fun initEvents() {
        VitalClient.getInstance().init(this)
        findViewById<TextView>(AppIds.tvMis).text = getString(R.string.test_ab_miss, "0")
        findViewById<TextView>(AppIds.tvNine).text = getString(R.string.test_ab_nine, "0")
        findViewById<TextView>(AppIds.tvSum).text = getString(R.string.test_ab_sum, "0")
        findViewById<TextView>(AppIds.tvMatch00).text = getString(R.string.test_ab_match00, "0")
        findViewById<TextView>(AppIds.tvMatch11).text = getString(R.string.test_ab_match11, "0")
        findViewById<TextView>(AppIds.tvMissMatch01).text = getString(R.string.test_ab_missmatch01, "0")
        findViewById<TextView>(AppIds.tvMissMatch10).text = getString(R.string.test_ab_missmatch10, "0")
    }

    override fun initData() {
        findViewById<Button>(AppIds.btSelectRri).setOnClickListener(this)
        findViewById<Button>(AppIds.btSelectAfib).setOnClickListener(this)
    }

    override fun initViews() {
        findViewById<RecyclerView>(AppIds.rv).apply {
            layoutManager = SmoothScrollLinearLayoutManager(this@TestABActivity)
            // Inside apply, a bare adapter means the RecyclerView's property, so the activity's
            // field is reached through this@TestABActivity and then handed to the RecyclerView.
            this@TestABActivity.adapter = FlexibleAdapter(ArrayList(), this@TestABActivity)
            adapter = this@TestABActivity.adapter

            addItemDecoration(
                FlexibleItemDecoration(this@TestABActivity).withDefaultDivider()
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick leaves both Uris and both button labels as they were.
        if (resultCode == Activity.RESULT_OK) {
            val uri = data?.data

            // The provider's display name is used as the name, else the last segment of the Uri path.
            val path = File(displayName(uri))
            if (requestCode==101) {
                // A file whose name lacks the prefix is rejected with a toast, and any Uri stored
                // earlier stays in place.
                if (!path.name.startsWith("rri")) {
                    showToast(R.string.test_ab_error_selecte_rri)
                    return
                }
                rriUri = uri
                findViewById<Button>(AppIds.btSelectRri).text = path.name
                startEvaluation()
            } else if (requestCode==102) {
                if (!path.name.startsWith("afib")) {
                    showToast(R.string.test_ab_error_selecte_afib)
                    return
                }
                afibUri = uri
                findViewById<Button>(AppIds.btSelectAfib).text = path.name
                startEvaluation()
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btSelectAfib -> {
                openFilePicker(102)
            }
            R.id.btSelectRri -> {
                openFilePicker(101)
            }
        }
    }

    override fun handleExtras(bundle: Bundle) {
        var intent = getIntent()
        val uri = intent.getData()
    }

    /**
     * Returns the DISPLAY_NAME of the first row. If the query yields no row or a null name, it
     * falls back to uri.path, and it returns null for a null Uri. use closes the cursor on every
     * path.
     */
    private fun displayName(uri: Uri?): String? {
        val cursor = uri?.let { contentResolver.query(it, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null) }
        cursor?.use {
            if (it.moveToFirst() && !it.isNull(0)) return it.getString(0)
        }
        return uri?.path
    }

    /**
     * Returns null when the Uri is null or the resolver gives no stream, which makes
     * evaluateRecords stop. Line boundaries are not kept: "a,b" and "c" on two data lines give [a,
     * b, c]. Empty fields, as in "a,,b", are skipped, so records line up only by their running
     * count.
     */
    private fun readLines(uri: Uri?) : ArrayList<String>? {
        if(uri == null) {
            return null
        }

        val result = ArrayList<String>()

        val inputStream = this@TestABActivity.contentResolver
            .openInputStream(uri)

        inputStream?.let {
            // The first line is a header and is skipped
            var isFirst = true
            val reader = BufferedReader(InputStreamReader(inputStream))
            reader.forEachLine {
                if (isFirst) {
                    isFirst = false
                } else {
                    val items = it.split(",")
                    items.forEach {
                        if (it.isNotEmpty()) {
                            result.add(it)
                        }
                    }
                }
            }
            reader.close()
            inputStream.close()
            return result
        }

        return null
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_test_ab
    }

    companion object {
        fun createIntent(packageContext: Context): Intent {
            return Intent(packageContext, TestABActivity::class.java)
        }
    }
}
