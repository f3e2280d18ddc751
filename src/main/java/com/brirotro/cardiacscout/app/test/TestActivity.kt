/*
 * Hub screen for test tools, where buttons open other test activities, show a date picker, connect
 * the device service or clear stored test data. It registers with the default EventBus in
 * initEvents and unregisters in onDestroy. In between, it receives HealthData on the main thread
 * and shows the current activity value while a device is connected.
 */
package com.brirotro.cardiacscout.app.test

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.concurrency.AppExecutors
import app.ui.util.StoragePaths
import com.brirotro.cardiacscout.R.id as AppIds
import app.device.manager.BaseDeviceManager
import app.device.manager.ConnectionState
import app.device.service.DeviceServiceClient
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.model.HealthData
import java.io.File
import java.util.Calendar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TestActivity : BaseActivity(), View.OnClickListener {
    override fun initEvents() {
        // The check avoids a second register call, which EventBus rejects with an exception when
        // this subscriber is already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun initData() {
        findViewById<Button>(AppIds.btTestAFib).setOnClickListener(this)
        findViewById<Button>(AppIds.btTest3).setOnClickListener(this)
        findViewById<Button>(AppIds.btTest4).setOnClickListener(this)
        findViewById<Button>(AppIds.btTest5).setOnClickListener(this)
        findViewById<Button>(AppIds.btTestData).setOnClickListener(this)
        findViewById<Button>(AppIds.btOnOff).setOnClickListener(this)
        findViewById<Button>(AppIds.btClearLog).setOnClickListener(this)
    }

    /**
     * Covers the SDK folder under the app's external files dir, the app log dir and a folder at
     * the external storage root. Deletion runs on the background executor. Once every path is
     * processed, the loading dialog is closed and Success is shown on the UI thread.
     */
    private fun clearTestFiles() {
        val files = ArrayList<File>()
        files+= File(this.getExternalFilesDir(null), "/vitalsdk")
        files+= File(StoragePaths.INSTANCE.getLogsDir(this))
        files+= File(Environment.getExternalStorageDirectory(), "/BriroTro")
        showLoading()
        AppExecutors.getInstance().backgroundExecutor().execute {
            files.forEach {
                deleteRecursively(it)
            }
            runOnUiThread {
                dismissDialog()
                showText("Success")
            }
        }
    }

    private fun openOnOffScreen() {
        startActivity(TestOnOffActivity.createIntent(this))
    }

    private fun openAbTest() {
        startActivity(TestABActivity.createIntent(this))
    }

    private fun showDatePicker() {
        // The dialog opens on today's date, and monty holds the zero-based month from Calendar.
        val instance = Calendar.getInstance()
        val year = instance.get(Calendar.YEAR)
        val monty = instance.get(Calendar.MONTH)
        val day = instance.get(Calendar.DAY_OF_MONTH)

        val dialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            instance.clear()
            instance.set(Calendar.YEAR, year)
            instance.set(Calendar.MONTH, month)
            instance.set(Calendar.DATE, dayOfMonth)

            val value = instance.getTimeInMillis()
        }, year, monty, day)

        dialog.show()
    }

    private fun openEventTest() {
        startActivity(TestEventActivity.createIntent(this))
    }

    private fun openAfibTest() {
        startActivity(TestAFIBActivity.createIntent(this))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btTestAFib -> {
                openAfibTest()
            }
            R.id.btTest3 -> {
                openAbTest()
            }
            R.id.btTest4 -> {
                showDatePicker()
            }
            R.id.btTest5 -> {
                openEventTest()
            }
            R.id.btTestData -> {
                openTestData()
            }
            R.id.btOnOff -> {
                openOnOffScreen()
            }
            R.id.btClearLog -> {
                clearTestFiles()
            }
        }
    }

    private fun openTestData() {
        // Starts a device connection through the shared service client; no screen is opened.
        DeviceServiceClient.FACTORY.getInstance(this).connect()
    }

    override fun initViews() {

    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    //  telemetry data change
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventHealthData(healthData: HealthData) {
        // Updates that arrive while not connected are dropped. When connected, the text changes if
        // connectedDevice is null or reports leadOn, while a known device with leadOn false leaves
        // the last value shown.
        if (BaseDeviceManager.connectState != ConnectionState.Connected) {
            return
        }
        val device = BaseDeviceManager.connectedDevice
        if (device == null || device.leadOn) {

            val tvActivity = findViewById<TextView>(AppIds.tvActivity)
            tvActivity.text = getString(R.string.test_main_activity, healthData.activity.toString())

        }
    }

    override fun handleExtras(bundle: Bundle) {
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_test
    }

    companion object {
        fun createIntent(packageContext: Context): Intent {
            return Intent(packageContext, TestActivity::class.java)
        }
    }

    /**
     * Files are deleted at every depth, but directory entries themselves are not deleted, so the
     * folder tree stays in place after clearTestFiles. Paths that do not exist, and directories
     * whose listing returns null, are passed over.
     */
    private fun deleteRecursively(file: File) {
        if (!file.exists()) {
            return
        }
        if (file.isDirectory) {
            file.listFiles()?.forEach {
                deleteRecursively(it)
            }
        } else {
            file.delete()
        }

    }
}
