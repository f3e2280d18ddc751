/*
 * Lets the user pick a start and an end date, checks the range and asks for confirmation, then
 * deletes cached files and the current account's recorded events in that range. The start and end
 * fields are set by the date picker callbacks and read by confirmRange and deleteRecords, so both
 * dates must be picked before a deletion can begin. Cache directories are wiped on the background
 * executor while the database deletions are requested, and the outcome reaches the view through
 * the main executor.
 */
package com.brirotro.cardiacscout.presenter

import android.support.v7.app.AlertDialog
import android.app.DatePickerDialog
import app.pager.Loader
import app.concurrency.AppExecutors
import app.base.error.ApiError
import app.base.ui.BaseFragment
import app.ui.util.Clock
import app.ui.util.StoragePaths
import app.account.AccountManager
import app.storage.db.DatabaseRepository
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.baselibrary.base.MVPBasePresenter
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.contract.DeleteCacheContract
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar

class DeleteCachePresenter : MVPBasePresenter<DeleteCacheContract.DeleteCacheView>, DeleteCacheContract.Presenter {
    /**
     * Epoch milliseconds of local midnight on the chosen start day; null until picked.
     */
    private var start: Long? = null
    /**
     * Epoch milliseconds of 23:59:59 on the chosen end day; null until picked.
     */
    private var end: Long? = null
    /**
     * With no locale given this uses the default locale; it only formats picked dates for the
     * view.
     */
    private val simpleDateFormat = SimpleDateFormat("MM/dd/yyyy")

    constructor(activity: BaseActivity) : super(activity) {}
    constructor(fragment: BaseFragment) : super(fragment) {}

    private fun clearCacheFiles() {
        val docDir = StoragePaths.INSTANCE.getDocumentsDir(context)
        StoragePaths.INSTANCE.deleteRecursively(File(docDir))
        val downloadDir = StoragePaths.INSTANCE.getDownloadsDir(context)
        StoragePaths.INSTANCE.deleteRecursively(File(downloadDir))
        val logsDir = StoragePaths.INSTANCE.getLogsDir(context)
        StoragePaths.INSTANCE.deleteRecursively(File(logsDir))
        // externalCacheDir is null when external storage is unavailable, and then the vitalsdk
        // directory is left alone.
        val file = context.externalCacheDir
        if (file != null) {
            val parentCacheDir = file.parentFile
            // The vitalsdk directory is looked up beside the cache directory, under the cache's
            // parent.
            val vitaldb = parentCacheDir.absolutePath + "/vitalsdk"
            StoragePaths.INSTANCE.deleteRecursively(File(vitaldb))
        }
    }

    private fun deleteRecords() {
        view.showLoading()
        // The file wipe is not awaited, so the done toast can appear before it finishes.
        AppExecutors.instance.backgroundExecutor.execute { clearCacheFiles() }
        val account = AccountManager.getCurrentAccount(context)
        if (account != null) {
            DatabaseRepository.create(context).deleteEvent(
                null,
                account,
                start!!, end!!, null
            )
            // The non-null assertions hold because this method is reached only from the
            // confirmation dialog, which confirmRange opens after both bounds are set.
            DatabaseRepository.create(context).deleteEventsInRange(lifecycleOwner,
                account, start!!, end!!,
                object : Loader {
                    // loadMore serves as the success callback here: it closes the loading dialog
                    // and shows the done toast.
                    override fun loadMore() {
                        AppExecutors.instance.mainExecutor.execute {
                            view.dismissDialog()
                            view.showToast(R.string.delete_ok)
                        }
                    }

                    override fun onError(error: ApiError) {
                        AppExecutors.instance.mainExecutor.execute {
                            view.dismissDialog()
                            view.showError(error)
                        }
                    }
                })
        } else {
            // With no current account nothing is deleted from the database, but the file wipe
            // started above still runs.
            view.dismissDialog()
        }
    }

    private fun showDeleteConfirmDialog() {
        // Only the positive button starts deletion; the negative button just closes the dialog.
        AlertDialog.Builder(context)
            .setTitle(R.string.delete_dialog_title)
            .setMessage(R.string.delete_dialog_message)
            .setPositiveButton(
                R.string.delete_dialog_ok
            ) { dialog, which -> deleteRecords() }
            .setNegativeButton(R.string.delete_dialog_dot, null)
            .show()
    }

    override fun pickStartDate() {
        showDatePicker(1)
    }

    override fun pickEndDate() {
        showDatePicker(2)
    }

    /**
     * Mode 1 edits start and any other value edits end; the picker opens on that bound, or on now
     * when it is unset.
     */
    fun showDatePicker(mode: Int) {
        val calendar = Calendar.getInstance()
        if (mode == 1) {
            calendar.timeInMillis = if (start != null) start!! else Clock.now()
        } else {
            calendar.timeInMillis = if (end != null) end!! else Clock.now()
        }
        val year = calendar[Calendar.YEAR]
        val month = calendar[Calendar.MONTH]
        val day = calendar[Calendar.DAY_OF_MONTH]
        val picker = DatePickerDialog(
            context,
            DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                calendar.clear()
                calendar[Calendar.YEAR] = year
                calendar[Calendar.MONTH] = month
                calendar[Calendar.DAY_OF_MONTH] = dayOfMonth
                // Clearing first drops the time of day, so picking today gives today's midnight,
                // which is before now and accepted; any future day shows a toast and leaves the
                // bound unchanged.
                if (calendar.timeInMillis >= Clock.now()) {
                    this.view.showToast(R.string.error_cur_time)
                    return@OnDateSetListener
                }
                if (mode == 1) {
                    start = calendar.timeInMillis
                    view.showFromDate(simpleDateFormat.format(start))
                } else {
                    // the end date covers the whole chosen day
                    calendar[Calendar.HOUR_OF_DAY] = 23
                    calendar[Calendar.MINUTE] = 59
                    calendar[Calendar.SECOND] = 59
                    end = calendar.timeInMillis
                    view.showToDate(simpleDateFormat.format(end))
                }
            }, year, month, day
        )
        picker.show()
    }

    override fun confirmRange() {
        if (start == null) {
            view.showToast(R.string.error_empty_from)
            return
        }
        if (end == null) {
            view.showToast(R.string.error_empty_to)
            return
        }
        // Because the end is set to 23:59:59, picking the same day for both bounds gives a one-day
        // range; only a start after the end is refused.
        if (start!! > end!!) {
            view.showToast(R.string.error_end_start)
            return
        }
        showDeleteConfirmDialog()
    }
}
