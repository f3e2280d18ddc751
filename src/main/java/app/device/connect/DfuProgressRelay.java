/*
 * Receives the Nordic DFU library's progress callbacks and passes each one, with the same
 * arguments, to the object returned by DeviceServiceController.Companion.getInstance(context).
 * That object is looked up again on every callback using the context field, so the context given
 * to the constructor or to setContext decides where each event goes. The relay keeps no other
 * state and does no filtering or reordering of its own.
 */
package app.device.connect;

import android.content.Context;

import no.nordicsemi.android.dfu.DfuProgressListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DfuProgressRelay  implements DfuProgressListener {

    /**
     * This field is public and mutable. A later setContext or direct assignment changes the lookup
     * for every following callback, but not for callbacks already delivered.
     */
    @NotNull
    public Context context;

    public final void setContext(@NotNull Context context) {
        this.context = context;
    }

    @NotNull
    public final Context getContext() {
        return this.context;
    }

    @Override
    public void onDeviceConnected(@Nullable String address) {
        // The address passes through unchanged, null included, because DfuStateListener declares
        // these parameters nullable.
        DeviceServiceController.Companion.getInstance(this.context).onDeviceConnected(address);
    }

    @Override
    public void onDeviceConnecting(@Nullable String address) {
        DeviceServiceController.Companion.getInstance(this.context).onDeviceConnecting(address);
    }

    @Override
    public void onDeviceDisconnected(@Nullable String address) {
        DeviceServiceController.Companion.getInstance(this.context).onDeviceDisconnected(address);
    }

    @Override
    public void onDeviceDisconnecting(@Nullable String address) {
        DeviceServiceController.Companion.getInstance(this.context).onDeviceDisconnecting(address);
    }

    @Override
    public void onDfuAborted(@Nullable String address) {
        DeviceServiceController.Companion.getInstance(this.context).onDfuAborted(address);
    }

    @Override
    public void onDfuCompleted(@Nullable String address) {
        DeviceServiceController.Companion.getInstance(this.context).onDfuCompleted(address);
    }

    @Override
    public void onDfuProcessStarted(@Nullable String address) {
        DeviceServiceController.Companion.getInstance(this.context).onDfuProcessStarted(address);
    }

    @Override
    public void onDfuProcessStarting(@Nullable String address) {
        DeviceServiceController.Companion.getInstance(this.context).onDfuProcessStarting(address);
    }

    @Override
    public void onEnablingDfuMode(@Nullable String address) {
        DeviceServiceController.Companion.getInstance(this.context).onEnablingDfuMode(address);
    }

    @Override
    public void onError(@Nullable String address, int error, int errorType, @Nullable String message) {
        // The error, errorType and message are forwarded as received, with no translation into app
        // error codes here.
        DeviceServiceController.Companion.getInstance(this.context).onError(address, error, errorType, message);
    }

    @Override
    public void onFirmwareValidating(@Nullable String address) {
        DeviceServiceController.Companion.getInstance(this.context).onFirmwareValidating(address);
    }

    @Override
    public void onProgressChanged(@Nullable String address, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
        // All six progress values go through as given. For example, 40 percent during part 1 of 2
        // reaches the controller as percent 40, currentPart 1 and partsTotal 2.
        DeviceServiceController.Companion.getInstance(this.context).onProgressChanged(address, percent, speed, avgSpeed, currentPart, partsTotal);
    }

    public DfuProgressRelay(@NotNull Context context) {
        this.context = context;
    }
}
