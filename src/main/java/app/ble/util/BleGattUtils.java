/*
 * Holds GATT helpers that need no connection object: isDeviceConnected asks the system
 * BluetoothManager for the GATT link state of an address, and refreshCache calls the hidden
 * BluetoothGatt.refresh by reflection. The pendingCache set records each address whose refresh
 * returned false or threw; hasPendingCache reads it and clearCache drops an address from it. Every
 * access to the set is synchronized on the set itself.
 */
package app.ble.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * GATT helpers of the connection: link state through BluetoothManager, and the GATT service cache
 * refresh (hidden BluetoothGatt.refresh). An address whose refresh could not run stays pending
 * until its connection is fully reset.
 */
public final class BleGattUtils {
    /**
     * A HashSet is not thread-safe, so every read and write of it below locks on the set.
     */
    public static final Set<String> pendingCache = new HashSet<>();

    public static boolean isDeviceConnected(Context context, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // No adapter, no manager or an address not in the valid upper-case format all count as not
        // connected.
        if (adapter == null || manager == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        // Connected only when the system reports STATE_CONNECTED; connecting and disconnecting
        // states count as false.
        return manager.getConnectionState(adapter.getRemoteDevice(address), BluetoothProfile.GATT)
                == BluetoothProfile.STATE_CONNECTED;
    }

    public static void refreshCache(BluetoothGatt gatt) {
        // A null gatt changes nothing, including the pending set.
        if (gatt == null) {
            return;
        }
        String address = gatt.getDevice().getAddress();
        try {
            // Looked up by name because refresh is not part of the public API.
            Method refresh = BluetoothGatt.class.getMethod("refresh");
            boolean done = (Boolean) refresh.invoke(gatt);
            synchronized (pendingCache) {
                // A successful refresh takes the address off the pending list; a false return puts
                // it on.
                if (done) {
                    pendingCache.remove(address);
                } else {
                    pendingCache.add(address);
                }
            }
        } catch (Exception e) {
            // Any reflection failure, such as a missing method or an invocation error, marks the
            // address as pending, the same as a false return.
            synchronized (pendingCache) {
                pendingCache.add(address);
            }
        }
    }

    public static boolean hasPendingCache(String address) {
        synchronized (pendingCache) {
            return pendingCache.contains(address);
        }
    }

    /**
     * Removes the address whether or not it was pending; an unknown address is a no-op.
     */
    public static void clearCache(String address) {
        synchronized (pendingCache) {
            pendingCache.remove(address);
        }
    }
}
