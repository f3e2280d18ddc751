/*
 * Fills an about list with rows for the app version, SDK version, hardware and firmware versions,
 * build type and flavor, then keeps the hardware and firmware rows in step with the device.
 * initData builds the rows and keeps the hardware and firmware ones in fields before calling
 * super.initData. After that, onDeviceUpdated and handleScanChanged rewrite those two rows' values
 * and refresh their positions. Item clicks also act as a hidden trigger: taps counted in a shared
 * counter turn on logging, connect the device service and post a DebugModeEvent.
 */
package com.brirotro.cardiacscout.presenter

import android.content.Context
import android.os.Vibrator
import android.view.View
import com.brirotro.baselibrary.log.LogManager as DebugConfig
import app.base.LibraryConfig
import eu.davidea.flexibleadapter.FlexibleAdapter
import org.greenrobot.eventbus.EventBus
import app.base.ui.BaseFragment
import app.ui.util.AppUtils
import app.event.type.AboutItem
import app.config2.AppConstants
import app.device.service.DeviceServiceClient
import app.model.BlankMarker as DebugModeEvent
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.contract.AboutContract
import com.brirotro.cardiacscout.model.DeviceModel
import com.brirotro.sdk.VitalClient

class AboutPresenter : DevicePresenter<AboutContract.AboutView>,
    AboutContract.Presenter,
    FlexibleAdapter.OnItemClickListener {

    lateinit var aboutItemHW: AboutItem
    lateinit var aboutItemFW: AboutItem

    companion object {
        /**
         * Lives in the companion object, so every instance shares the count, it survives
         * recreation of the presenter, and it is reset only after reaching ten.
         */
        var tapCount = 0
    }

    /**
     * Vibrates for one second, shows "God Mode", sets AppConstants.logEnabled and passes it to the
     * log manager, connects DeviceServiceClient, then posts a DebugModeEvent on the default
     * EventBus.
     */
    private fun requestBluetoothEnable() {
        val vibrate = context2.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrate.vibrate(1000);
        view.showText("God Mode")
        AppConstants.logEnabled = true
        DebugConfig.getInstance().setLogEnabled(AppConstants.logEnabled)
        DeviceServiceClient.getInstance(context2).connect()
        EventBus.getDefault().post(DebugModeEvent())
    }

    override fun onItemClick(v: View?, action: Int): Boolean {

        // Ten taps on the first item switch on god mode
        if (action == 0) {
            // Clicks with any other action value leave the count unchanged; for example the tenth
            // counted click takes it from 9 to 10, which resets it to 0 and calls
            // requestBluetoothEnable.
            tapCount++
            if (tapCount >= 10) {
                tapCount = 0
                requestBluetoothEnable()
            }
        }
        // Returns false for every click, including the one that fires the trigger.
        return false
    }

    /**
     * Title and value pair passed into each AboutItem.
     */
    inner class InfoItem(var title: String?, var value: String?)

    constructor(activity: BaseActivity) : super(activity)
    constructor(fragment: BaseFragment) : super(fragment)

    override fun initData() {
        val packageInfo = AppUtils.getPackageInfo(context2)
        /**
         * When package info cannot be read, the app row shows "N/A" instead of a version name.
         */
        if (packageInfo != null) {
            view.addAboutItem(
                AboutItem(
                    InfoItem(
                        context2.getString(R.string.about_app_title),
                        packageInfo.versionName
                    )
                )
            )
        } else {
            view.addAboutItem(
                AboutItem(
                    InfoItem(
                        context2.getString(R.string.about_app_title),
                        "N/A"
                    )
                )
            )
        }
        view.addAboutItem(
            AboutItem(
                InfoItem(
                    context2.getString(R.string.about_sdk_title),
                    VitalClient.getInstance().version
                )
            )
        )
        /**
         * Assigned before super.initData() so that onDeviceUpdated and handleScanChanged find
         * them initialized. Reading either field before this throws
         * UninitializedPropertyAccessException.
         */
        aboutItemHW =
            AboutItem(InfoItem(context2.getString(R.string.about_hw_title), "N/A"))
        aboutItemFW =
            AboutItem(InfoItem(context2.getString(R.string.about_fw_title), "N/A"))

        /**
         * Build type is always the literal "release"; the flavor comes from LibraryConfig.FLAVOR.
         */
        val buildTypeSliderItem =
            AboutItem(InfoItem(context2.getString(R.string.about_build_type), "release"))

        val flavorSliderItem =
            AboutItem(InfoItem(context2.getString(R.string.about_flavor), LibraryConfig.FLAVOR))
        /**
         * The order of these calls sets the positions that refreshItem(2) and refreshItem(3) rely
         * on: if the list starts empty and appends, the hardware row follows the app and SDK rows
         * at index 2 and the firmware row is at index 3.
         */
        view.addAboutItem(aboutItemHW)
        view.addAboutItem(aboutItemFW)
        view.addAboutItem(buildTypeSliderItem)
        view.addAboutItem(flavorSliderItem)
        super.initData()
    }

    override fun onDeviceUpdated(device: DeviceModel?) {
        super.onDeviceUpdated(device)
        // A null device puts both rows back to "N/A"; otherwise they show the device's hwVersion
        // and fwVersion.
        if (device == null) {
            aboutItemHW.aboutModel.value = "N/A"
            aboutItemFW.aboutModel.value = "N/A"
        } else {
            aboutItemHW.aboutModel.value = device.hwVersion
            aboutItemFW.aboutModel.value = device.fwVersion
        }
        // Only the two changed positions are redrawn, not the whole list.
        view.refreshItem(2)
        view.refreshItem(3)
    }

    override fun handleScanChanged(isScanning: Boolean) {
        super.handleScanChanged(isScanning)
        // Both rows are cleared whether scanning starts or stops, and stay "N/A" until the next
        // onDeviceUpdated supplies values.
        aboutItemHW.aboutModel.value = "N/A"
        aboutItemFW.aboutModel.value = "N/A"
        view.refreshItem(2)
        view.refreshItem(3)
    }

}
