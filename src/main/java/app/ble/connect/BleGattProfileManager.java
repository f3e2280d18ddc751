/*
 * Caches the services and characteristics of one device's GATT as a map from service UUID to
 * characteristic UUID and relays ConnectRequest progress to another listener. setGatt must be
 * called with the live handle before onReady, because onReady rebuilds the cache from that
 * handle's services and only then forwards readiness. Lookups read the cache first and fall back
 * to the handle on a miss.
 */
package app.ble.connect;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import app.ble.util.BleLog;

import app.ble.connect.request.ConnectRequest;

import com.brirotro.sdk.common.ble.model.BleGattProfile;
import com.brirotro.sdk.common.utils.log.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BleGattProfileManager implements ConnectRequest.Listener {
    public static final String TAG = "BleGattProfileManager";

    public String address;
    /**
     * One shared map for the object's life: it is cleared and refilled, never replaced, so the
     * reference from getCharacteristics stays current.
     */
    public Map<UUID, Map<UUID, BluetoothGattCharacteristic>> characteristics =
            new HashMap<>();
    public BluetoothGatt gatt;
    public ConnectRequest.Listener listener;
    public BleGattProfile profile;

    public BleGattProfileManager(String address, ConnectRequest.Listener listener) {
        this.address = address;
        this.listener = listener;
    }

    private void refreshServiceProfile() {
        // Without a handle nothing is refreshed, and the old cache and profile stay as they were.
        if (gatt == null) {
            LogUtils.v(TAG, "error, mBluetoothGatt = null");
            return;
        }
        BleLog.debug(String.format(Locale.US,
                "refreshServiceProfile for %s",
                address));
        List<BluetoothGattService> services =
                gatt.getServices();
        // Built in a separate map and moved into the shared one only after the loop; services
        // sharing a UUID merge into one inner map, and a repeated characteristic UUID keeps the
        // last one.
        Map<UUID, Map<UUID, BluetoothGattCharacteristic>> characteristicMap = new HashMap<>();
        for (BluetoothGattService service : services) {
            Map<UUID, BluetoothGattCharacteristic> map =
                    characteristicMap.get(service.getUuid());
            UUID sUuid = service.getUuid();
            if (map == null) {
                BleLog.debug("Service: " + sUuid);
                map = new HashMap<>();
                characteristicMap.put(service.getUuid(), map);
            }
            for (BluetoothGattCharacteristic character : service.getCharacteristics()) {
                BleLog.debug("character: uuid = " + character.getUuid());
                map.put(character.getUuid(), character);
            }
        }
        characteristics.clear();
        characteristics.putAll(characteristicMap);
        profile = new BleGattProfile(characteristics);
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    /**
     * Empties the shared map in place and drops the profile; the gatt handle and listener are
     * kept.
     */
    public void clear() {
        characteristics.clear();
        profile = null;
    }

    public BleGattProfile getProfile() {
        return profile;
    }

    public Map<UUID, Map<UUID, BluetoothGattCharacteristic>> getCharacteristics() {
        return characteristics;
    }

    @Override
    public void onError(int code, String msg) {
        if (listener != null) {
            listener.onError(code, msg);
        }
    }

    @Override
    public void onStart() {
        if (listener != null) {
            listener.onStart();
        }
    }

    public void setListener(ConnectRequest.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReady() {
        // The cache is rebuilt before forwarding, so the outer listener's onReady finds the
        // characteristics already present.
        refreshServiceProfile();
        if (listener != null) {
            listener.onReady();
        }
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID sUuid, UUID cUuid) {
        BluetoothGattCharacteristic gattCharacteristic = null;
        // Null UUIDs skip the cache; otherwise a cache miss, for example before onReady has run,
        // is answered from the live gatt's service when a handle is set, and null comes back when
        // neither has it.
        if (sUuid == null || cUuid == null) {
            gattCharacteristic = null;
        } else {
            Map<UUID, BluetoothGattCharacteristic> characterMap
                    = characteristics.get(sUuid);
            if (characterMap != null) {
                gattCharacteristic = characterMap.get(cUuid);
            }
        }
        if (gattCharacteristic == null) {
            if (gatt != null) {
                BluetoothGattService gattService = gatt.getService(sUuid);
                if (gattService != null) {
                    gattCharacteristic = gattService.getCharacteristic(cUuid);
                }
            }
        }
        return gattCharacteristic;
    }
}
