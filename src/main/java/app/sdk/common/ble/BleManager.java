/*
 * Defines BLE central operations with every device-specific call addressed by a MAC address
 * string. GATT operations take service, characteristic and sometimes descriptor UUIDs, a result
 * callback and a resetQueue flag, which BleDeviceManager passes through to its per-device
 * connection. Lifecycle methods scan, connect, disconnect, release and destroy devices, and the
 * last two toggle the Bluetooth adapter.
 */
package app.sdk.common.ble;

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

import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.common.ble.scan.BleScanListener;
import com.brirotro.sdk.common.ble.scan.ScanOptions;

import java.util.UUID;

/**
 * BLE central operations, addressed by the device MAC address.
 */
public interface BleManager {

  /**
   * Scanning is not tied to a MAC; BleDeviceManager hands options and listener to its single
   * scanner.
   */
  void startScan(ScanOptions options, BleScanListener scanListener);

  /**
   * The result arrives through the callback rather than a return value.
   */
  void readRssi(String mac, DescriptorNotifyCallbacks.RssiCallback callback,
                                     boolean resetQueue);

  /**
   * The requested size is passed as given, with no range check in BleDeviceManager.
   */
  void requestMtu(String mac, int mtu, MtuOps.MtuCallback callback,
                                       boolean resetQueue);

  void requestPriority(String mac, IndicateCallbacks.PriorityCallback callback,
                                            boolean resetQueue);

  /**
   * The bytes go to the characteristic named by the two UUIDs, and the write callback reports the
   * outcome.
   */
  void writeCharacteristic(String mac,
                                                     UUID serviceUUID, UUID characterUUID,
                                                     byte[] b,
                                                     GattWriteOps.CharacteristicWriteCallback callback,
                                                     boolean resetQueue);
  /**
   * Uses its own callback type, separate from the acknowledged write above.
   */
  void writeCharacteristicNoResponse(String mac,
                                                               UUID serviceUUID,
                                                               UUID characterUUID,
                                                               byte[] b,
                                                               GattWriteNoResponseOps.CharacteristicWriteNoResponseCallback callback,
                                                               boolean resetQueue);

  void writeDescriptor(String mac,
                                                    UUID serviceUUID, UUID characterUUID, UUID descriptorUUID,
                                                    byte[] b,
                                                    DescriptorWriteCallbacks.DescriptorWriteCallback callback,
                                                    boolean resetQueue);

  /**
   * Takes a GattNotifyOps callback, distinct from the callback types used for reads and
   * indications.
   */
  void enableNotify(String mac, UUID serviceUUID, UUID characterUUID,
                                               GattNotifyOps.DescriptorReadCallback callback, boolean resetQueue);

  void enableIndicate(String mac,
                                                UUID serviceUUID,
                                                UUID characterUUID,
                                                CharacteristicReadCallbacks.IndicateCallback callback,
                                                boolean resetQueue);

  void readCharacteristic(String mac,
                                                    UUID serviceUUID,
                                                    UUID characterUUID,
                                                    GattReadOps.ReadCallback callback,
                                                    boolean resetQueue);

  void readDescriptor(String mac,
                                                   UUID serviceUUID,
                                                   UUID characterUUID,
                                                   UUID descriptorUUID,
                                                   GattDescriptorReadOps.DescriptorReadCallback callback, boolean resetQueue);

  /**
   * BleDeviceManager creates a connection entry for an unknown MAC while answering, so this query
   * is not side-effect free there.
   */
  boolean isConnected(String mac);

  boolean isBonded(String mac);

  /**
   * Uses default connection options; connectWithOptions is the variant taking explicit options.
   */
  void connect(String mac, BleConnectMaster.BleConnectCallback conn_callback);

  void connectWithOptions(String mac, BleConnectOptions option,
                                                 BleConnectMaster.BleConnectCallback callback);

  /**
   * BleDeviceManager keeps the connection cached after this, unlike destroy.
   */
  void disconnect(String mac);

  void writeCharacteristicQuietly(String mac, UUID serviceUUID, UUID characterUUID,
                                                        byte[] b,
                                                        GattWriteOps.CharacteristicWriteCallback callback,
                                                        boolean resetQueue);

  void stopNotify(String mac, UUID serviceUUID, UUID characterUUID,
                                          GattReadOps.ReadCallback callback, boolean resetQueue);

  void stopIndicate(String mac, UUID serviceUUID, UUID characterUUID,
                                          CharacteristicReadCallbacks.IndicateCallback callback, boolean resetQueue);

  void release(String mac);

  void disconnectAll();

  void stopScan();

  /**
   * BleDeviceManager destroys its scanner and every cached connection here and empties its map.
   */
  void destroy();

  /**
   * BleDeviceManager does nothing on hardware without an adapter or when the adapter is already in
   * the target state.
   */
  void disableBle();

  void enableBle();

}
