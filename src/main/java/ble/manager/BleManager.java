/*
 * Keeps one process-wide BLE front end. init builds a BleDeviceManager driver, hands it the
 * adapter state receiver, registers a pairing-request receiver with the context and joins the
 * default event bus; release undoes these steps. Connection, scan and GATT calls are passed
 * straight to the driver. Adapter on/off changes that reach the state receiver are fanned out to
 * BluetoothStateListeners, and CharacteristicChangedEvents from the bus go to the listeners
 * registered under the device's address. init must run before any driver call, and after release
 * the driver is null until init runs again.
 */
package ble.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.ble.connect.BleConnectMaster;
import app.protocol.codec.EventBusUtils;
import app.sdk.common.ble.BleDeviceManager;

import app.ble.connect.event.CharacteristicChangedEvent;
import app.ble.connect.request.CharacteristicReadCallbacks;
import app.ble.connect.request.DescriptorNotifyCallbacks;
import app.ble.connect.request.DescriptorWriteCallbacks;
import app.ble.connect.request.GattDescriptorReadOps;
import app.ble.connect.request.GattNotifyOps;
import app.ble.connect.request.GattWriteNoResponseOps;
import app.ble.connect.request.GattWriteOps;
import app.ble.connect.request.IndicateCallbacks;

import com.brirotro.sdk.ble.PairRequestReceiver;
import com.brirotro.sdk.common.ble.BleRuntimeChecker;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.common.ble.listener.BluetoothStateListener;
import com.brirotro.sdk.common.ble.scan.BleScanListener;
import com.brirotro.sdk.common.ble.scan.ScanOptions;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {
    public static final String TAG = "BleManager";
    public Context context;
    public BleDeviceManager bleDriver;
    /**
     * Listeners told of adapter on/off changes; addStateListener keeps entries distinct by equals.
     */
    public List<BluetoothStateListener> stateListeners = new ArrayList();
    /**
     * Per-device listeners keyed by address string; a key must equal BluetoothDevice.getAddress()
     * exactly to receive events, and the same listener may appear more than once in a list.
     */
    public Map<String, List<CharacteristicChangedListener>> characteristicListeners = new HashMap();
    /**
     * Registered with the context in registerReceivers for pairing requests only.
     */
    public BroadcastReceiver pairRequestReceiver = new PairRequestReceiver();
    /**
     * Reads EXTRA_STATE with 0 as the default; only STATE_OFF and STATE_ON produce callbacks, so
     * transitional states and a missing extra are ignored.
     */
    public BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            int oldState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    // Iterates a copy so a listener may add or remove listeners inside its
                    // callback without a ConcurrentModificationException.
                    for (BluetoothStateListener listener : new ArrayList<>(BleManager.this.stateListeners)) {
                        listener.onBlutoothClose();
                    }
                    break;
                case BluetoothAdapter.STATE_ON:
                    for (BluetoothStateListener listener : new ArrayList<>(BleManager.this.stateListeners)) {
                        listener.onBlutoothOpen();
                    }
                    break;
            }
        }
    };

    /**
     * Receives the device, characteristic and raw value of each CharacteristicChangedEvent whose
     * device address it was registered under.
     */
    public interface CharacteristicChangedListener {
        void onCharacteristicChanged(BluetoothDevice bluetoothDevice, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] bArr);
    }

    /**
     * Holder idiom: INSTANCE is built the first time Holder is touched, and class initialization
     * runs once, so every thread gets the same object.
     */
    public static class Holder {
        public static final BleManager INSTANCE = new BleManager();

        public static BleManager getInstance() {
            return INSTANCE;
        }
    }

    public static BleManager getInstance() {
        return Holder.getInstance();
    }

    public BleManager() {
    }

    /**
     * Each call builds a fresh driver and registers the receivers; the isRegistered check keeps a
     * repeated init from joining the bus twice.
     */
    public void init(Context context) {
        this.context = context;
        this.bleDriver = new BleDeviceManager();
        this.bleDriver.init(context);
        registerReceivers();
        if (!EventBusUtils.getDefaultBus().isRegistered(this)) {
            EventBusUtils.register2(this);
        }
    }

    private void registerReceivers() {
        // The on/off receiver goes to the driver, not to the context, so its matching release is
        // stopStateListening in unregisterReceivers.
        this.bleDriver.addStateListener(this.stateReceiver);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // High priority so this receiver is reached before lower-priority receivers for the same
        // action when the broadcast is delivered in order.
        intentFilter.setPriority(999);
        this.context.registerReceiver(this.pairRequestReceiver, intentFilter);
    }

    private void unregisterReceivers() {
        this.bleDriver.stopStateListening();
        // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered;
        // swallowing it lets release finish anyway.
        try {
            this.context.unregisterReceiver(this.pairRequestReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Order matters: unregisterReceivers still calls bleDriver, so the driver is destroyed and
     * nulled last. Afterwards every forwarding method throws NullPointerException until init runs
     * again.
     */
    public void release() {
        unregisterReceivers();
        EventBusUtils.unregister2(this);
        // Iterate over a copy: clearing removes entries from the map.
        for (String address : new ArrayList<>(this.characteristicListeners.keySet())) {
            clearCharacteristicListeners(address);
        }
        this.bleDriver.destroy();
        this.bleDriver = null;
    }

    public void enableBle() {
        this.bleDriver.enableBle();
    }

    public void disableBle() {
        this.bleDriver.disableBle();
    }

    public BluetoothDevice getBluetoothDevice(String address) {
        return this.bleDriver.getBluetoothDevice(address);
    }

    /**
     * Connection results arrive through the callback, not as return values.
     */
    public void connect(String address, BleConnectMaster.BleConnectCallback callback) {
        this.bleDriver.connect(address, callback);
    }

    public void connect(String address, BleConnectOptions options, BleConnectMaster.BleConnectCallback callback) {
        this.bleDriver.connectWithOptions(address, options, callback);
    }

    /**
     * Maps to the driver's disconnect(address), while disconnect(address) below maps to the
     * driver's release(address).
     */
    public void cancelConnect(String address) {
        this.bleDriver.disconnect(address);
    }

    public void disconnect(String address) {
        this.bleDriver.release(address);
    }

    /**
     * Maps to the driver's disconnect with a callback, the same driver method cancelConnect uses
     * without one.
     */
    public void disconnect(String address, BleConnectMaster.BleConnectCallback callback) {
        this.bleDriver.disconnect(address, callback);
    }

    public int getConnectionState(String address) {
        return this.bleDriver.getConnectionState(address);
    }

    public boolean isConnected(String address) {
        return this.bleDriver.isConnected(address);
    }

    public boolean isBonded(String address) {
        return this.bleDriver.isBonded(address);
    }

    public void disconnectAll() {
        this.bleDriver.disconnectAll();
    }

    public void stopScan() {
        this.bleDriver.stopScan();
    }

    /**
     * Uses context but not bleDriver, so it still needs init to have run for a non-null context.
     */
    public int checkBleRuntime() {
        return BleRuntimeChecker.checkBleRuntime(this.context);
    }

    /**
     * Duplicate check uses equals, so adding the same listener twice keeps a single entry.
     */
    public void addStateListener(BluetoothStateListener stateListener) {
        if (!this.stateListeners.contains(stateListener)) {
            this.stateListeners.add(stateListener);
        }
    }

    public void removeStateListener(BluetoothStateListener stateListener) {
        this.stateListeners.remove(stateListener);
    }

    /**
     * Forwards to the driver's stopIndicate with every argument unchanged; writeCommandInQueue is
     * passed through the same way on each GATT call below.
     */
    public void readCharacteristic(String address, UUID serviceId, UUID characteristicUuid, CharacteristicReadCallbacks.IndicateCallback characteristicReadCallback, boolean writeCommandInQueue) {
        this.bleDriver.stopIndicate(address, serviceId, characteristicUuid, characteristicReadCallback, writeCommandInQueue);
    }

    public void writeCharacteristic(String address, UUID serviceId, UUID characteristicUuid, byte[] bytes, GattWriteOps.CharacteristicWriteCallback characteristicWriteCallback, boolean writeCommandInQueue) {
        this.bleDriver.writeCharacteristic(address, serviceId, characteristicUuid, bytes, characteristicWriteCallback, writeCommandInQueue);
    }

    public void writeCharacteristicNoResponse(String address, UUID serviceId, UUID characteristicUuid, byte[] bytes, GattWriteNoResponseOps.CharacteristicWriteNoResponseCallback characteristicWriteNoResponseCallback, boolean writeCommandInQueue) {
        this.bleDriver.writeCharacteristicNoResponse(address, serviceId, characteristicUuid, bytes, characteristicWriteNoResponseCallback, writeCommandInQueue);
    }

    /**
     * Forwards to the driver's enableIndicate.
     */
    public void setCharacteristicNotify(String address, UUID serviceId, UUID characteristicUuid, CharacteristicReadCallbacks.IndicateCallback characteristicReadCallback, boolean writeCommandInQueue) {
        this.bleDriver.enableIndicate(address, serviceId, characteristicUuid, characteristicReadCallback, writeCommandInQueue);
    }

    /**
     * Forwards to the driver's enableNotify.
     */
    public void readDescriptor(String address, UUID serviceId, UUID characteristicUuid, GattNotifyOps.DescriptorReadCallback descriptorReadCallback, boolean writeCommandInQueue) {
        this.bleDriver.enableNotify(address, serviceId, characteristicUuid, descriptorReadCallback, writeCommandInQueue);
    }

    /**
     * Forwards to the driver's readDescriptor; the overload that takes bytes forwards to
     * writeDescriptor.
     */
    public void writeDescriptor(String address, UUID serviceId, UUID characteristicUuid, UUID descriptorUuid, GattDescriptorReadOps.DescriptorReadCallback descriptorReadCallback, boolean writeCommandInQueue) {
        this.bleDriver.readDescriptor(address, serviceId, characteristicUuid, descriptorUuid, descriptorReadCallback, writeCommandInQueue);
    }

    /**
     * Forwards to the driver's readRssi.
     */
    public void setDescriptorNotify(String address, DescriptorNotifyCallbacks.RssiCallback descriptorNotifyCallback, boolean writeCommandInQueue) {
        this.bleDriver.readRssi(address, descriptorNotifyCallback, writeCommandInQueue);
    }

    public void writeDescriptor(String address, UUID serviceId, UUID characteristicUuid, UUID descriptorUuid, byte[] bytes, DescriptorWriteCallbacks.DescriptorWriteCallback descriptorWriteCallback, boolean writeCommandInQueue) {
        this.bleDriver.writeDescriptor(address, serviceId, characteristicUuid, descriptorUuid, bytes, descriptorWriteCallback, writeCommandInQueue);
    }

    /**
     * Forwards to the driver's requestPriority.
     */
    public void setPriority(String address, IndicateCallbacks.PriorityCallback priorityCallback, boolean writeCommandInQueue) {
        this.bleDriver.requestPriority(address, priorityCallback, writeCommandInQueue);
    }

    public void startScan(ScanOptions options, BleScanListener scanListener) {
        this.bleDriver.startScan(options, scanListener);
    }

    /**
     * Creates the address's list on first use; there is no duplicate check, so a listener added
     * twice is called twice for each event.
     */
    public void addCharacteristicListener(String address, CharacteristicChangedListener l) {
        List<CharacteristicChangedListener> listeners = this.characteristicListeners.get(address);
        if (listeners == null) {
            listeners = new ArrayList<>();
            this.characteristicListeners.put(address, listeners);
        }
        listeners.add(l);
    }

    /**
     * Removes every entry identical (==) to l, duplicates included; an emptied list stays in the
     * map until clearCharacteristicListeners runs.
     */
    public void removeCharacteristicListener(String address, CharacteristicChangedListener l) {
        List<CharacteristicChangedListener> listeners = this.characteristicListeners.get(address);
        if (listeners != null) {
            Iterator<CharacteristicChangedListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                if (l == iterator.next()) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Clears the list before dropping the key, so any caller still holding that list sees it
     * empty.
     */
    public void clearCharacteristicListeners(String address) {
        List<CharacteristicChangedListener> listeners = this.characteristicListeners.get(address);
        if (listeners != null) {
            listeners.clear();
        }
        this.characteristicListeners.remove(address);
    }

    /**
     * Called by the event bus for each posted CharacteristicChangedEvent, on the posting thread
     * unless the bus is set up otherwise.
     */
    @Subscribe
    public void onCharacteristicChanged(CharacteristicChangedEvent event) {
        BluetoothDevice device = event.device;
        BluetoothGattCharacteristic characteristic = event.characteristic;
        byte[] bytes = event.value;
        // Events for an address with no registered list are dropped.
        List<CharacteristicChangedListener> changedListeners = this.characteristicListeners.get(device.getAddress());
        if (changedListeners != null) {
            // Iterates a copy so a listener may remove itself during dispatch.
            for (CharacteristicChangedListener l : new ArrayList<>(changedListeners)) {
                l.onCharacteristicChanged(device, characteristic, bytes);
            }
        }
    }
}
