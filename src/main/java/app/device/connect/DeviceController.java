/*
 * Declares the commands and state setters that a device controller exposes to the rest of the app:
 * scanning, connecting, the chosen device and account, recording, progress and firmware flashing.
 * Because it extends DfuStateListener, every implementation also receives the firmware-update
 * progress callbacks and onDfuFinished alongside these calls.
 */
package app.device.connect;

import android.net.Uri;

import app.device.manager.ApiResult;
import app.device.manager.ConnectionState;
import app.device.listener.DfuStateListener;

import com.brirotro.cardiacscout.device.FlashState;
import com.brirotro.cardiacscout.model.Account;
import com.brirotro.cardiacscout.model.DeviceModel;
import com.brirotro.cardiacscout.model.EventModel;
import com.brirotro.cardiacscout.model.HealthData;
import com.brirotro.sdk.model.Device;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract interface DeviceController extends DfuStateListener {

  public abstract void addDevice(@NotNull DeviceModel device);

  public abstract void clearState();

  public abstract void connect();

  public abstract void disconnect();

  public abstract void hideLoading();

  public abstract void onBleReady();

  public abstract void onDataReady();

  public abstract void onDeviceLost();

  public abstract void onFlashReady();

  public abstract void onStartScan();

  public abstract void onStopScan();

  public abstract void refresh();

  public abstract void removeDevice(@NotNull DeviceModel device);

  public abstract void setAccount(@NotNull Account account);

  /**
   * The token is nullable, so an account can be set with no token attached.
   */
  public abstract void setAccountToken(@NotNull Account account, @Nullable String token);

  public abstract void setAutoConnect(boolean enabled);

  public abstract void setConnected(boolean connected);

  public abstract void setConnectionState(@NotNull ConnectionState state);

  /**
   * Null is accepted, so this can clear the current device as well as replace it.
   */
  public abstract void setDevice(@Nullable DeviceModel device);

  public abstract void setEnabled(boolean enabled);

  public abstract void setEvent(@NotNull EventModel event);

  /**
   * Both the Uri and the path are nullable. The signature does not say which one an implementation
   * uses when both are given.
   */
  public abstract void setFirmware(@Nullable Uri uri, @Nullable String path);

  public abstract void setFlashState(@NotNull FlashState flashState);

  public abstract void setHealthData(@NotNull HealthData healthData);

  public abstract void setProgress(int progress);

  public abstract void setRange(int start, int end);

  public abstract void setRecording(boolean recording);

  public abstract void setScanning(boolean scanning);

  public abstract void setSdkDevice(@NotNull Device device);

  public abstract void showLoading();

  public abstract void stopScan();

  /**
   * The ApiResult passed here counts as failed, by its hasError, when errorMsg is non-empty or
   * errorCode is above zero.
   */
  public abstract void handleResult(@NotNull ApiResult result);
}
