/*
 * Implements BleManager by keeping one BleConnectMaster per MAC address in a map and forwarding
 * each MAC-addressed call to it. Entries are created on first use by getOrCreateDevice, so queries
 * such as isConnected also add the address. init must run before anything else, because it sets
 * the context, builds the scanner and map, and registers the Bluetooth-state and bond receivers.
 * destroy clears state listeners, the scanner and every connection, while unregisterReceivers is a
 * separate call.
 */
package app.sdk.common.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import app.ble.connect.BleConnectMaster;
import app.ble.connect.request.GattDescriptorReadOps;
import app.ble.connect.request.GattNotifyOps;
import app.ble.connect.request.GattReadOps;
import app.ble.connect.request.GattWriteNoResponseOps;
import app.ble.connect.request.GattWriteOps;
import app.ble.connect.request.CharacteristicReadCallbacks;
import app.ble.connect.request.DescriptorNotifyCallbacks;
import app.ble.connect.request.DescriptorWriteCallbacks;
import app.ble.connect.request.IndicateCallbacks;
import app.ble.connect.request.MtuOps;
import app.sdk.common.ble.scanner.BleScanner;

import com.brirotro.sdk.common.ble.BleRuntimeChecker;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.common.ble.connect.receiver.BluetoothStateReceiver;
import com.brirotro.sdk.common.ble.connect.receiver.BondStateReceiver;
import com.brirotro.sdk.common.ble.scan.BleScanListener;
import com.brirotro.sdk.common.ble.scan.ScanOptions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The BleManager acts as a BLE central and provides universal connection management for Android BLE.
 * This require User-Permissions of BLUETOOTH and BLUETOOTH_ADMIN.
 *
 */
public class BleDeviceManager implements BleManager {

  public static final String TAG = "BleDeviceManager";
  public Context context;
  public BleScanner scanner;
  /**
   * Keyed by the MAC string as passed. Stays null until init runs, so calls that reach
   * getOrCreateDevice before init fail.
   */
  public HashMap<String, BleConnectMaster> devices;

  public BroadcastReceiver bondReceiver = new BondStateReceiver();
  public BluetoothStateReceiver stateReceiver = new BluetoothStateReceiver();

  public void init(Context context) {
    // The application context is kept so the manager does not hold an Activity; the scanner below
    // receives the context exactly as it was passed in.
    this.context = context.getApplicationContext();
    scanner = new BleScanner(context);
    devices = new HashMap<>();
    registerReceivers();
  }

  private void registerReceivers() {
    context.registerReceiver(stateReceiver,
        new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

    IntentFilter intent = new IntentFilter();
    intent.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
    intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    // A priority of 1000 ranks the bond receiver ahead of lower-priority receivers when pairing
    // and bond broadcasts are delivered in order.
    intent.setPriority(1000);
    context.registerReceiver(bondReceiver, intent);
  }

  public void setContext(Context c) {
    // Replaces only the stored context. Connections created afterwards get the new one, while the
    // scanner and existing connections keep theirs.
    this.context = c.getApplicationContext();
  }

  public void addStateListener(BroadcastReceiver listener) {
    stateReceiver.addListener(listener);
  }

  public void stopStateListening() {
    // Removes listeners but leaves the receiver registered with the context.
    stateReceiver.clearListeners();
  }

  @Override
  public void startScan(ScanOptions option, BleScanListener scanListener) {
    scanner.startScan(option, scanListener);
  }

  @Override
  public void stopScan() {
    scanner.stopScan();
  }

  @Override
  public void connect(String mac, BleConnectMaster.BleConnectCallback callback) {
    // Connects with a freshly built default BleConnectOptions. A repeated call for the same MAC
    // reuses the cached connection.
    getOrCreateDevice(mac).connect(new BleConnectOptions.Builder().build(), callback);
  }

  public void discoverServices(String mac) {
    getOrCreateDevice(mac).onReadComplete(null, false);
  }

  @Override
  public void connectWithOptions(String mac, BleConnectOptions option,
                                 BleConnectMaster.BleConnectCallback callback) {
    getOrCreateDevice(mac).connect(option, callback);
  }

  @Override
  public void disconnect(String mac) {
    getOrCreateDevice(mac).disconnect();
  }

  public void disconnect(String mac, BleConnectMaster.BleConnectCallback callback) {
    getOrCreateDevice(mac).setListener(callback);
  }

  @Override
  public void disconnectAll() {
    // Disconnects every cached connection but keeps it in the map, so later calls for that MAC
    // reuse it.
    for (Map.Entry<String, BleConnectMaster> device : devices.entrySet()) {
      device.getValue().disconnect();
    }
  }

  @Override
  public void release(String mac) {
    getOrCreateDevice(mac).release();
  }

  @Override
  public void destroy() {
    stopStateListening();
    scanner.destroy();
    BleConnectMaster deviceConnection;
    // Removing through the iterator lets the map shrink while it is walked without a
    // ConcurrentModificationException. Afterwards the map is empty, and later calls create fresh
    // connections.
    Iterator<String> macs = devices.keySet().iterator();
    while (macs.hasNext()) {
      String key = macs.next();
      deviceConnection = devices.get(key);
      deviceConnection.destroy();
      macs.remove();
    }
  }

  @Override
  public boolean isConnected(String mac) {
    // Asking about an unknown MAC creates and stores a new connection before its status is read.
    return getOrCreateDevice(mac).isConnected();
  }

  public int getConnectionState(String mac) {
    return getOrCreateDevice(mac).getConnectStatus();
  }

  @Override
  public void readRssi(String mac, DescriptorNotifyCallbacks.RssiCallback callback,
                                        boolean resetQueue) {
    // Passes the callback and resetQueue through to the MAC's connection, as most GATT methods
    // below do.
    getOrCreateDevice(mac).onStatusComplete(callback, resetQueue);
  }
  @Override
  public void requestMtu(String mac, int mtu, MtuOps.MtuCallback callback,
                                          boolean resetQueue) {
    getOrCreateDevice(mac).onRssiComplete(mtu, callback, resetQueue);
  }

  @Override
  public void requestPriority(String mac, IndicateCallbacks.PriorityCallback callback,
                                               boolean resetQueue) {
    // 优先级设置
    getOrCreateDevice(mac).requestPriority(callback);

  }

  @Override
  public void readDescriptor(String mac,
                                                   UUID serviceUUID, UUID characterUUID, UUID descriptorUUID,
                                                   GattDescriptorReadOps.DescriptorReadCallback callback, boolean resetQueue) {
    getOrCreateDevice(mac).onDescriptorComplete(serviceUUID, characterUUID, descriptorUUID, callback, resetQueue);
  }

  @Override
  public void writeDescriptor(String mac,
                                                    UUID serviceUUID, UUID characterUUID, UUID descriptorUUID,
                                                    byte[] b,
                                                    DescriptorWriteCallbacks.DescriptorWriteCallback callback,
                                                    boolean resetQueue) {
    getOrCreateDevice(mac).onDescriptorWriteComplete(serviceUUID, characterUUID, descriptorUUID,
        b, callback, resetQueue);
  }

  @Override
  public void enableIndicate(String mac,
                                                   UUID serviceUUID,
                                                   UUID characterUUID,
                                                   CharacteristicReadCallbacks.IndicateCallback callback,
                                                   boolean resetQueue) {
    getOrCreateDevice(mac).enableIndicate(serviceUUID, characterUUID, callback, resetQueue);
  }

  @Override
  public void stopIndicate(String mac, UUID serviceUUID, UUID characterUUID,
                                                 CharacteristicReadCallbacks.IndicateCallback callback,
                                                 boolean resetQueue) {
    getOrCreateDevice(mac).indicate(serviceUUID, characterUUID, callback, resetQueue);
  }

  @Override
  public void readCharacteristic(String mac,
                                                       UUID serviceUUID, UUID characterUUID,
                                                       GattReadOps.ReadCallback callback, boolean resetQueue) {
    getOrCreateDevice(mac).readCharacteristic(callback, serviceUUID, characterUUID, resetQueue);
  }

  @Override
  public void writeCharacteristic(String mac,
                                                        UUID serviceUUID, UUID characterUUID,
                                                        byte[] b,
                                                        GattWriteOps.CharacteristicWriteCallback callback,
                                                        boolean resetQueue) {
    // The byte array, service and characteristic UUIDs, callback and queue flag go unchanged to
    // the connection for this MAC.
    getOrCreateDevice(mac).onWriteComplete(serviceUUID, characterUUID, b, callback, resetQueue);
  }

  @Override
  public void writeCharacteristicNoResponse(String mac,
                                                                  UUID serviceUUID,
                                                                  UUID characterUUID,
                                                                  byte[] b,
                                                                  GattWriteNoResponseOps.CharacteristicWriteNoResponseCallback callback,
                                                                  boolean resetQueue) {
    getOrCreateDevice(mac).onWriteNoResponseComplete(serviceUUID, characterUUID, b, callback, resetQueue);
  }

  @Override
  public void writeCharacteristicQuietly(String mac, UUID serviceUUID, UUID characterUUID,
                                                               byte[] b,
                                                               GattWriteOps.CharacteristicWriteCallback callback,
                                                               boolean resetQueue) {
  }

  @Override
  public void enableNotify(String mac, UUID serviceUUID, UUID characterUUID,
                                               GattNotifyOps.DescriptorReadCallback callback, boolean resetQueue) {
    getOrCreateDevice(mac).onNotifyComplete(serviceUUID, characterUUID, callback, resetQueue);
  }

  @Override
  public void stopNotify(String mac, UUID serviceUUID, UUID characterUUID,
                                             GattReadOps.ReadCallback callback, boolean resetQueue) {
    getOrCreateDevice(mac).readCharacteristicOnce(callback, serviceUUID, characterUUID, resetQueue);
  }

  @Override
  public boolean isBonded(String mac) {
    // Compares the bond state of the connection's BluetoothDevice with BOND_BONDED; any other
    // state, including bonding in progress, gives false.
    return getOrCreateDevice(mac).getDevice().getBondState() == BluetoothDevice.BOND_BONDED;
  }

  public BluetoothDevice getBluetoothDevice(String mac) {
    return getOrCreateDevice(mac).getDevice();
  }

  /**
   * Lazily creates and caches the connection, so each MAC maps to exactly one BleConnectMaster
   * until destroy empties the map.
   */
  private BleConnectMaster getOrCreateDevice(String mac) {
    BleConnectMaster bleDevice = devices.get(mac);
    if (bleDevice == null) {
      bleDevice = new BleConnectMaster(context, mac);
      devices.put(mac, bleDevice);
    }
    return bleDevice;
  }

  @Override
  public void disableBle() {
    // getDefaultAdapter returns null on hardware without Bluetooth, and the check skips the call
    // in that case or when the adapter is already off.
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if ((adapter != null) && adapter.isEnabled()) {
      adapter.disable();
    }
  }

  @Override
  public void enableBle() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // Enables only when an adapter exists and is currently off, so repeated calls do nothing.
    if ((adapter != null) && !adapter.isEnabled()) {
      adapter.enable();
    }
  }

  /**
   * A helper method to see if the device is capable of Ble connection.
   * Delegates to {@link BleRuntimeChecker#checkBleRuntime(Context)}.
   */
  @Deprecated
  public static int checkBleRuntime(Context context) {
    return BleRuntimeChecker.checkBleRuntime(context);
  }

  /**
   * Registers nothing and can run after destroy. Unregistering a receiver that is not registered
   * throws IllegalArgumentException on Android, which the catch swallows.
   */
  public void unregisterReceivers() {
    try {
      BleDeviceManager.this.context.unregisterReceiver(stateReceiver);
      BleDeviceManager.this.context.unregisterReceiver(bondReceiver);
    } catch (Exception e) {
      // ignored
    }
  }
}
