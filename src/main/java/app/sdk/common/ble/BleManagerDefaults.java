/*
 * Mirrors each BleManager operation as a static method that takes the manager as its first
 * argument and ignores every argument. Every void method has an empty body, so none reaches the
 * scanner or connections or invokes a callback. The boolean queries always return false. Code
 * routed here therefore never gets callback results and always sees devices as disconnected and
 * unbonded.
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
 * No-op static counterparts of the {@link BleManager} methods.
 */
public final class BleManagerDefaults  {

  /**
   * No scan starts and the listener is never called.
   */
  public static void startScan(BleManager bleManager, ScanOptions options, BleScanListener scanListener) {}

  public static void stopScan(BleManager bleManager) {}

  /**
   * The connect callback is never invoked, so a caller waiting on it never hears back.
   */
  public static void connect(BleManager bleManager, String mac, BleConnectMaster.BleConnectCallback conn_callback) {}

  public static void connectWithOptions(BleManager bleManager, String mac, BleConnectOptions option,
                                                       BleConnectMaster.BleConnectCallback callback) {}

  public static void disconnect(BleManager bleManager, String mac) {}

  public static void release(BleManager bleManager, String mac) {}

  public static void disconnectAll(BleManager bleManager) {}

  /**
   * Always false, whatever the real state of the device with this MAC.
   */
  public static boolean isConnected(BleManager bleManager, String mac) {return false;}

  /**
   * Releases nothing; scanner and connections of the given manager are left as they are.
   */
  public static void destroy(BleManager bleManager) {}
  public static void disableBle(BleManager bleManager) {}
  /**
   * Leaves the adapter untouched, unlike BleDeviceManager.enableBle.
   */
  public static void enableBle(BleManager bleManager) {}

  /**
   * Always false, even for a device the system reports as bonded.
   */
  public static boolean isBonded(BleManager bleManager, String mac) {return false;}

  /**
   * The MTU value is discarded and the callback is never called.
   */
  public static void requestMtu(BleManager bleManager, String mac, int mtu, MtuOps.MtuCallback callback,
                                boolean resetQueue) {}

  public static void readRssi(BleManager bleManager, String mac, DescriptorNotifyCallbacks.RssiCallback callback,
                              boolean resetQueue) {}

  public static void requestPriority(BleManager bleManager, String mac, IndicateCallbacks.PriorityCallback callback,
                                     boolean resetQueue) {}

  /**
   * No notification is enabled and the callback receives nothing.
   */
  public static void enableNotify(BleManager bleManager, String mac, UUID serviceUUID, UUID characterUUID,
                                  GattNotifyOps.DescriptorReadCallback callback, boolean resetQueue) {}

  public static void readCharacteristic(BleManager bleManager, String mac, UUID serviceUUID, UUID characterUUID,
                                        GattReadOps.ReadCallback callback, boolean resetQueue) {}

  public static void enableIndicate(BleManager bleManager, String mac, UUID serviceUUID, UUID characterUUID,
                                    CharacteristicReadCallbacks.IndicateCallback callback, boolean resetQueue) {}

  public static void readDescriptor(BleManager bleManager, String mac, UUID serviceUUID, UUID characterUUID,
                                    UUID descriptorUUID,
                                    GattDescriptorReadOps.DescriptorReadCallback callback, boolean resetQueue) {}

  public static void writeDescriptor(BleManager bleManager, String mac, UUID serviceUUID, UUID characterUUID,
                                     UUID descriptorUUID, byte[] b,
                                     DescriptorWriteCallbacks.DescriptorWriteCallback callback,
                                     boolean resetQueue) {}

  /**
   * The bytes are dropped without being written to any characteristic, and no write result
   * follows.
   */
  public static void writeCharacteristic(BleManager bleManager, String mac, UUID serviceUUID, UUID characterUUID,
                                         byte[] b, GattWriteOps.CharacteristicWriteCallback callback,
                                         boolean resetQueue) {}

  public static void writeCharacteristicNoResponse(BleManager bleManager, String mac, UUID serviceUUID,
                                                   UUID characterUUID, byte[] b,
                                                   GattWriteNoResponseOps.CharacteristicWriteNoResponseCallback callback,
                                                   boolean resetQueue) {}

  public static void stopNotify(BleManager bleManager, String mac, UUID serviceUUID, UUID characterUUID,
                                GattReadOps.ReadCallback callback, boolean resetQueue) {}

  public static void stopIndicate(BleManager bleManager, String mac, UUID serviceUUID, UUID characterUUID,
                                  CharacteristicReadCallbacks.IndicateCallback callback, boolean resetQueue) {}

  public static void writeCharacteristicQuietly(BleManager bleManager, String mac, UUID serviceUUID,
                                                UUID characterUUID, byte[] b,
                                                GattWriteOps.CharacteristicWriteCallback callback,
                                                boolean resetQueue) {}
}
