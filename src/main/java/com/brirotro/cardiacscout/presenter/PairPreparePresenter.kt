/*
 * Presenter for the screen shown before pairing a device. Built from an activity, it requests the
 * Bluetooth and storage permissions; on create, it tells the Bluetooth device manager it is ready.
 * A newRegister flag, put into the intent by createIntent and read back in restoreArguments, is
 * passed to the scanning screen and decides how openMainPage launches the main screen.
 */
package com.brirotro.cardiacscout.presenter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.base.ui.BaseFragment
import app.ui.util.PermissionHelper
import app.config2.AppConstants
import app.device.service.BluetoothDeviceManager
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.app.pair.PairPrepareActivity
import com.brirotro.cardiacscout.contract.DeviceContract

class PairPreparePresenter : DevicePresenter<DeviceContract.PairPrepareView>,
    DeviceContract.PairPreparePresenter {
    private var newRegister = false

    constructor(activity: BaseActivity) : super(activity) {
        // 申请配对所需的权限
        PermissionHelper.INSTANCE.requestPermissionsIfNeeded(
            activity,
            AppConstants.bluetoothPermissions + AppConstants.storagePermissions,
            1000
        )
    }

    constructor(fragment: BaseFragment) : super(fragment)

    /**
     * The flag defaults to false when the extra is absent.
     */
    override fun restoreArguments(bundle: Bundle) {
        newRegister = bundle.getBoolean(EXTRA_NEW_REGISTER, false)
    }


    /**
     * The scanning screen opens only when checkBluetoothState returns true.
     */
    override fun openScanning() {
        if (!checkBluetoothState()) {
            return
        }
        view.startActivity(ScanningPresenter.createIntent(context2, newRegister))
    }

    override fun onCreate() {
        super.onCreate()
        BluetoothDeviceManager.getInstance(context2).onReady()
    }

    override fun openMainPage() {
        if (newRegister) {
            view.startActivity(
                MainPresenter.newIntent(context2).apply {
                    // NEW_TASK with CLEAR_TASK clears the registration screens so the main page
                    // starts a fresh back stack.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
            )
        } else {
            // Without the registration flag, CLEAR_TOP reuses a main activity already in the task
            // and finishes the activities above it.
            view.startActivity(
                MainPresenter.newIntent(context2).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
            )
        }
    }


    companion object PairPrepareIntents {
        private const val EXTRA_NEW_REGISTER = "newRegister"

        fun createIntent(context: Context, newRegister: Boolean): Intent {
            return Intent(context, PairPrepareActivity::class.java).apply {
                putExtra(EXTRA_NEW_REGISTER, newRegister)
            }
        }
    }


}
