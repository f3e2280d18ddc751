/*
 * Keeps a patch-info view in step with the device: connection state and device info go straight to
 * the view, and flash-upload progress comes from EventBus FlashState events and also once on every
 * start from the current state. The presenter registers on the default EventBus in onCreate and
 * unregisters in onDestroy, so events arrive only between those two calls. navigateToPairing
 * chooses its action from the current connection state.
 */
package com.brirotro.cardiacscout.presenter

import android.content.Intent
import app.base.ui.BaseFragment
import app.device.manager.BaseDeviceManager
import app.device.manager.CompletionCallback
import app.device.manager.ConnectionState
import app.device.service.BluetoothDeviceManager
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.app.pair.PairPrepareActivity
import com.brirotro.cardiacscout.contract.DeviceContract
import com.brirotro.cardiacscout.device.FlashState
import com.brirotro.cardiacscout.model.DeviceModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PatchInfoPresenter : DevicePresenter<DeviceContract.DeviceStateView>
    , DeviceContract.PatchInfoPresenter {

    constructor(activity: BaseActivity) : super(activity)
    constructor(fragment: BaseFragment) : super(fragment)

    override fun onStart() {
        super.onStart()
        // Replays the current flash state so the progress view is right at start without waiting
        // for the next event.
        onFlashState(BaseDeviceManager.getFlashState())
    }

    override fun onCreate() {
        super.onCreate()
        // The check is needed because EventBus throws if the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * MAIN mode delivers the event on the main thread, so the view calls below run on the UI
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFlashState(flashState: FlashState) {
        // While disconnected, every flash state is ignored and the progress view is left
        // untouched.
        if (BaseDeviceManager.getConnectState() == ConnectionState.UnConnect) {
            return
        }
        // Only Uploading and Compledted change the view; Querying and any other state do nothing.
        // For example, 40 of 200 uploaded calls showFlashProgress(40) and then
        // setFlashProgress(200).
        if (flashState.uploadState != FlashState.UploadState.Querying) {
            if (flashState.uploadState == FlashState.UploadState.Uploading) {
                view.showFlashProgress(flashState.uploadedCount)
                view.setFlashProgress(flashState.totalCount)
            } else if (flashState.uploadState == FlashState.UploadState.Compledted) {
                view.hideFlashProgress()
            }
        }
    }

    override fun navigateToPairing() {
        // When disconnected, the pairing-preparation screen opens.
        if (BaseDeviceManager.getConnectState() == ConnectionState.UnConnect) {
            view.startActivity(Intent(context2, PairPrepareActivity::class.java))
        } else if (BaseDeviceManager.getConnectState() == ConnectionState.Connecting) {
            // Nothing to do while a connection is in progress
        } else if (BaseDeviceManager.getConnectState() == ConnectionState.Connected) {
            view.showLoading()
            // When connected, only the loading indicator is hidden once the callback completes; no
            // screen is opened here.
            BluetoothDeviceManager.getInstance(context2).attachCallback(object : CompletionCallback {
                override fun onComplete() {
                    view.dismissDialog()
                }
            })
        }
    }

    override fun applyConnectState(connectState: ConnectionState) {
        // The base handling runs first, then the view gets the state.
        super.applyConnectState(connectState)
        view.showConnectState(connectState)
    }

    override fun onDeviceUpdated(model: DeviceModel?) {
        view.showDeviceInfo(model)
    }
}
