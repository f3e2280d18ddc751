/*
 * Answers Bluetooth pairing requests for devices that BleDeviceChecker allows. When the request
 * asks for a PIN, the broadcast is aborted and a key derived from the device name is set through
 * PairingHelper. Any other action, a missing device, a refused device or another pairing variant
 * returns without effect.
 */
package com.brirotro.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.sdk.core.ble.BleDeviceChecker;
import ble.manager.DeviceKeyUtil;
import app.sdk.core.common.utils.PairingHelper;

import com.brirotro.sdk.model.Device;

public class PairRequestReceiver extends BroadcastReceiver {

    /**
     * Replaced by the derived key on each PIN request, so after one it holds the last key set.
     */
    public String pin = "123456";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        if (TextUtils.isEmpty(intent.getAction())) {
            return;
        }
        if (!intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
            return;
        }
        BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        int pairingVariant = BluetoothDevice.ERROR;
        if (device == null) {
            return;
        }
        if (!BleDeviceChecker.isAllowed(new Device(device))) {
            return;
        }

        try {
            // A missing variant extra reads as BluetoothDevice.ERROR, which is not
            // PAIRING_VARIANT_PIN, so nothing is aborted or set.
            pairingVariant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
            if (pairingVariant == BluetoothDevice.PAIRING_VARIANT_PIN) {
                abortBroadcast();
                this.pin = DeviceKeyUtil.deriveDeviceKey(device.getName());
                String passkey1 = pin;
                PairingHelper.setPin(device.getClass(), device, passkey1);
            }
        } catch (Exception e) {
            // Failures from key derivation or setPin are only printed, and by then the broadcast
            // may already be aborted.
            e.printStackTrace();
        }
    }
}
