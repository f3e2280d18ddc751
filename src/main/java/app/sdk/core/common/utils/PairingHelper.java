package app.sdk.core.common.utils;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Answers a PIN pairing request for a device through its setPin method.
 */
public final class PairingHelper {
    public static boolean setPin(Class<?> btClass, BluetoothDevice device, String pin) throws Exception {
        Method setPin = btClass.getMethod("setPin", byte[].class);
        return (Boolean) setPin.invoke(device, (Object) pin.getBytes("UTF-8"));
    }
}
