/*
 * Provides one static method per listed OTAListener callback, each taking the listener and device
 * followed by that callback's own arguments. Every body is empty, so calling any of them does
 * nothing.
 */
package app.ota.listener;

import com.brirotro.sdk.ble.ota.OTAListener;
import com.brirotro.sdk.model.Device;

public final class OtaListenerDefaults {

  public static void $default$onCancel(OTAListener listener, Device device) {
  }

  public static void $default$onComplete(OTAListener listener, Device device) {
  }

  public static void $default$onDfuStart(OTAListener listener, Device device) {
  }

  public static void $default$onError(OTAListener listener, Device device, int errorCode, String msg) {
  }

  public static void $default$onProgressChanged(OTAListener listener, Device device, int process) {
  }

  public static void $default$onStart(OTAListener listener, Device device) {
  }
}
