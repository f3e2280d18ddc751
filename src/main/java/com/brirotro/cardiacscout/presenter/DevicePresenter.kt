/*
 * Base presenter for screens that use a Bluetooth LE device. It checks in turn for BLE support,
 * Bluetooth power, location services and permissions, and keeps one alert dialog for each missing
 * prerequisite plus a progress dialog while connecting. Once onCreate registers it on the default
 * EventBus, its subscriber methods receive device-manager events on the main thread and pass them
 * to overridable hooks such as onDeviceUpdated, onHealthData and applyConnectState, many of them
 * empty here. initData sends the manager's current state through those same hooks, and onDestroy
 * unregisters and dismisses every dialog. Apart from the unsupported-app dialog, the show methods
 * do nothing when the presenter was built from a fragment.
 */
package com.brirotro.cardiacscout.presenter

import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.support.annotation.CallSuper
import android.support.annotation.StringRes
import android.support.v7.app.AlertDialog
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.baselibrary.base.MVPBasePresenter
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.contract.DeviceContract
import com.brirotro.cardiacscout.model.DeviceModel
import com.brirotro.cardiacscout.model.HealthData
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.base.ui.BaseFragment
import app.ui.util.PermissionHelper
import app.device.manager.BaseDeviceManager
import app.device.manager.ConnectionState
import app.model.BoolValue
import app.model.EmptyMarker as CloseUnsupportDialogEvent
import app.model.PlainMarker as ConnectingEvent
import app.model.CounterValue
import app.model.DeviceHolder
import app.model.FlagValue
import app.model.MutableFlag
import app.model.ReadyFlag
import app.config2.AppConstants

open class DevicePresenter<V : DeviceContract.DeviceView> : MVPBasePresenter<V>, DeviceContract.Presenter {
    /**
     * Each dialog field keeps the last instance shown. The show methods check null and isShowing,
     * so the same dialog is never stacked twice. The dismiss methods keep the reference.
     */
    var locationDialog: AlertDialog? = null
    var notSupportedDialog: AlertDialog? = null
    var bluetoothOffDialog: AlertDialog? = null
    var unsupportedAppDialog: AlertDialog? = null
    /**
     * Unlike the alert dialogs, the progress dialog is built once and reused on later shows. It is
     * protected so subclasses can reach it.
     */
    protected var connectingDialog: ProgressDialog? = null

    constructor(activity: BaseActivity) : super(activity) {}
    constructor(fragment: BaseFragment) : super(fragment) {}

    private fun dismissUnsupportedAppDialog() {
        if (unsupportedAppDialog != null) {
            if (unsupportedAppDialog!!.isShowing) {
                unsupportedAppDialog!!.dismiss()
            }
        }
    }

    /**
     * The OK button posts a close event. Each registered DevicePresenter then dismisses its own
     * unsupported-app dialog in onEventCloseUnSupportDialog.
     */
    private object CloseUnsupportedDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            EventBus.getDefault().post(CloseUnsupportDialogEvent())
        }
    }

    /**
     * Unlike the other dialogs, this one has no fragment check. It returns only if the view is
     * inactive or the dialog is already showing.
     */
    fun showUnsupportedAppDialog() {
        if (!view!!.isActive()) return
        if (unsupportedAppDialog != null) {
            if (unsupportedAppDialog!!.isShowing) {
                return
            }
        }
        unsupportedAppDialog = AlertDialog.Builder(context2)
                .setMessage(R.string.error_app_not_support)
                .setPositiveButton(R.string.ok, CloseUnsupportedDialogListener)
                .show()
    }

    /**
     * Does nothing when built from a fragment or when the view is inactive. The OK button has a
     * null listener, so it only closes the dialog.
     */
    fun showNotSupportedDialog(@StringRes title: Int, @StringRes message: Int) {
        if (fragment != null) {
            return
        }
        if (!view!!.isActive()) return
        if (notSupportedDialog != null) {
            if (notSupportedDialog!!.isShowing) {
                return
            }
        }
        val builder = AlertDialog.Builder(context2)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton(R.string.ok, null)
        notSupportedDialog = builder.show()
    }

    fun dismissNotSupportedDialog() {
        if (notSupportedDialog != null) {
            if (notSupportedDialog!!.isShowing) {
                notSupportedDialog!!.dismiss()
            }
        }
    }

    /**
     * 是否支持蓝牙
     *
     * @return 返回是否支持连接或重连,false：不支持
     */
    override fun checkBluetoothState(): Boolean {
        // The checks run in a fixed order and stop at the first failure, so each call shows at
        // most one prerequisite dialog. For example, with Bluetooth and location both off, only
        // the Bluetooth dialog appears; the location dialog comes on a later call once Bluetooth
        // is on. The permission result is negated, so true is returned only when
        // requestPermissionsIfNeeded returns false.
        return if (!BaseDeviceManager.isBleSupported(context2)) {
            showNotSupportedDialog(R.string.bluetooth_state, R.string.ble_not_support)
            false
        } else if (!BaseDeviceManager.isBluetoothEnabled(context2)) {
            showBluetoothOffDialog()
            false
        } else if (!BaseDeviceManager.isLocationEnabled(context2)) {
            showLocationDialog()
            false
        } else {
            //检查权限状态
            !PermissionHelper.INSTANCE.requestPermissionsIfNeeded(activity, AppConstants.getBluetoothPermissions(), REQUEST_ENABLE_BLUETOOTH)
        }
    }

    fun showBluetoothOffDialog() {
        if (fragment != null) {
            return
        }
        if (!view!!.isActive()) return
        if (bluetoothOffDialog != null) {
            if (bluetoothOffDialog!!.isShowing) {
                return
            }
        }

        val builder = AlertDialog.Builder(context2)
        builder.setTitle(R.string.bluetooth_state)
        builder.setMessage(R.string.ble_off)
        // Open starts the system enable-Bluetooth request through requestBluetoothEnable.
        builder.setPositiveButton(R.string.open) { dialog, which -> requestBluetoothEnable() }
        bluetoothOffDialog = builder.show()
    }

    fun dismissBluetoothOffDialog() {
        if (bluetoothOffDialog != null) {
            if (bluetoothOffDialog!!.isShowing) {
                bluetoothOffDialog!!.dismiss()
            }
        }
    }

    /**
     * BoolValue events carry the Bluetooth on/off flag into onBluetoothChanged, which subclasses
     * may override.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBluetoothChanged(event: BoolValue) {
        onBluetoothChanged(event.enabled)
    }

    fun showLocationDialog() {
        if (fragment != null) {
            return
        }
        if (!view!!.isActive()) return
        if (locationDialog != null) {
            if (locationDialog!!.isShowing) {
                return
            }
        }
        // This builder uses activity, whereas the other dialogs use context2.
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.bluetooth_state)
        builder.setMessage(R.string.location_not_open)
        builder.setPositiveButton(R.string.open) { dialog, which -> requestLocationSettings() }
        locationDialog = builder.show()
    }

    fun dismissLocationDialog() {
        if (locationDialog != null) {
            if (locationDialog!!.isShowing) {
                locationDialog!!.dismiss()
            }
        }
    }

    /**
     * FlagValue events carry the location flag into onLocationChanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventLocationChanged(event: FlagValue) {
        onLocationChanged(event.enabled)
    }

    @CallSuper
    override fun onCreate() {
        // The isRegistered guard makes a repeated onCreate harmless, since EventBus throws if the
        // same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * The checks run in this order: fragment, already showing, inactive view. The dialog cannot be
     * cancelled by back or by an outside touch, so only dismissConnectingDialog closes it.
     */
    fun showConnectingDialog() {
        if (fragment != null) {
            return
        }
        if (connectingDialog != null && connectingDialog!!.isShowing) {
            return
        }
        if (!view!!.isActive()) return
        if (connectingDialog == null) {
            connectingDialog = ProgressDialog(context2)
            connectingDialog!!.setCancelable(false)
            connectingDialog!!.setCanceledOnTouchOutside(false)
            connectingDialog!!.setMessage(context2.getString(R.string.dialog_connecting))
        }
        connectingDialog!!.show()
    }

    fun dismissConnectingDialog() {
        if (connectingDialog != null) {
            if (connectingDialog!!.isShowing) {
                connectingDialog!!.dismiss()
            }
        }
    }

    /**
     * Both a connecting event and a connected event also close the unsupported-app dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventOnConnecting(event: ConnectingEvent) {
        onConnecting()
        dismissUnsupportedAppDialog()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventOnDisconnected(event: MutableFlag) {
        onConnectStateChanged(event.enabled)
        onDeviceUpdated(null)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventPatchInfo(device: DeviceModel) {
        // A DeviceModel that arrives while the manager reports UnConnect is replaced with null, so
        // a stale device is not shown.
        if (BaseDeviceManager.connectState() == ConnectionState.UnConnect) {
            onDeviceUpdated(null)
        } else {
            onDeviceUpdated(device)
        }
    }

    @CallSuper
    override fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        dismissConnectingDialog()
        dismissNotSupportedDialog()
        dismissBluetoothOffDialog()
        dismissLocationDialog()
        dismissUnsupportedAppDialog()
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventCnonectState(connectState: ConnectionState) {
        applyConnectState(connectState)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventScanChanged(event: ReadyFlag) {
        handleScanChanged(event.ready)
    }

    /**
     * Empty by default; subclasses override it to react to the scan flag.
     */
    override fun handleScanChanged(b: Boolean) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventOnConnected(event: DeviceHolder) {
        onDeviceConnected(event.device)
        dismissUnsupportedAppDialog()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventCloseUnSupportDialog(event: CloseUnsupportDialogEvent) {
        dismissUnsupportedAppDialog()
    }

    /**
     * The CounterValue count is forwarded to onMessageReceived.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventOnConnecteError(event: CounterValue) {
        onMessageReceived(event.count)
    }

    override fun onResume() {
        super.onResume()
        // When the screen comes back, for example from the enable prompt or the settings screen,
        // it closes a dialog whose service is now on. Nothing is shown if the service is still
        // off.
        if (BaseDeviceManager.isBluetoothEnabled(context2)) {
            dismissBluetoothOffDialog()
        }
        if (BaseDeviceManager.isLocationEnabled(context2)) {
            dismissLocationDialog()
        }
    }

    override fun onLocationChanged(locationEnable: Boolean) {
        if (locationEnable) {
            dismissLocationDialog()
        } else {
            showLocationDialog()
        }
    }

    override fun onDeviceUpdated(model: DeviceModel?) {
    }

    override fun onBluetoothChanged(enabled: Boolean) {
        if (enabled) {
            dismissBluetoothOffDialog()
        } else {
            showBluetoothOffDialog()
        }
    }

    /**
     * The result is tagged with REQUEST_ENABLE_BLUETOOTH, the same code that checkBluetoothState
     * passes to the permission request.
     */
    private fun requestBluetoothEnable() {
        val enableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        view!!.startActivityForResult(enableIntent, REQUEST_ENABLE_BLUETOOTH)
    }

    override fun onHealthData(healthData: HealthData) {}
    override fun onConnectStateChanged(startFor: Boolean) {}
    override fun onDeviceConnected(device: DeviceModel) {}

    @CallSuper
    override fun applyConnectState(connectState: ConnectionState) {
        // Every branch reads BaseDeviceManager.connectState() at call time. Fragment-built
        // presenters never touch the progress dialog, and any state other than these three leaves
        // it as it is.
        if (BaseDeviceManager.connectState() === ConnectionState.UnConnect) {
            if (fragment == null) {
                dismissConnectingDialog()
            }
        } else if (BaseDeviceManager.connectState() === ConnectionState.Connecting) {
            if (fragment == null) {
                showConnectingDialog()
            }
        } else if (BaseDeviceManager.connectState() === ConnectionState.Connected) {
            if (fragment == null) {
                dismissConnectingDialog()
            }
        }
    }

    override fun onMessageReceived(count: Int) {}
    override fun onConnecting() {}

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventHealthData(healthData: HealthData) {
        //已经断开连接
        if (BaseDeviceManager.connectState() !== ConnectionState.Connected) {
            return
        }
        val model = BaseDeviceManager.connectedDevice()
        if (null == model || model.leadOn) {
            onHealthData(healthData)
        }
    }

    @CallSuper
    override fun initData() {
        // Replays the current Bluetooth, location, device and connection state through the same
        // hooks the events use. The screen therefore starts consistent without waiting for an
        // event; for example, opening it with Bluetooth off shows the off dialog at once.
        super.initData()
        onBluetoothChanged(BaseDeviceManager.isBluetoothEnabled(context2))
        onLocationChanged(BaseDeviceManager.isLocationEnabled(context2))
        onDeviceUpdated(BaseDeviceManager.connectedDevice())
        applyConnectState(BaseDeviceManager.connectState())
    }

    private fun requestLocationSettings() {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The request code REQUEST_LOCATION_SETTINGS separates this result from the Bluetooth
        // enable result.
        view!!.startActivityForResult(intent, REQUEST_LOCATION_SETTINGS)
    }

    companion object {
        const val REQUEST_ENABLE_BLUETOOTH = 1000
        /**
         * Derived as 1001, one above the Bluetooth code, so the two request codes never collide.
         */
        const val REQUEST_LOCATION_SETTINGS = REQUEST_ENABLE_BLUETOOTH + 1
    }
}
