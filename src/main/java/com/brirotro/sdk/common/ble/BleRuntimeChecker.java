package com.brirotro.sdk.common.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import com.brirotro.sdk.common.ble.exception.BleCode;

/**
 * Whether this phone can run BLE right now: an adapter, the LE feature, and the adapter on.
 */
public final class BleRuntimeChecker {
    public static final int CHECK_RESULT_OK = 0;

    public static int checkBleRuntime(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return BleCode.BLUETOOTH_NOT_SUPPORTED;
        }
        if (context != null && !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return BleCode.BLE_NOT_SUPPORTED;
        }
        if (!adapter.isEnabled()) {
            return BleCode.BLUETOOTH_NOT_ENABLED;
        }
        return CHECK_RESULT_OK;
    }
}
