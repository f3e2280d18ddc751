/*
 * Widens the Nordic DfuProgressListener with one extra callback, onDfuFinished, and redeclares
 * each inherited callback with nullable address parameters.
 */
package app.device.listener;

import no.nordicsemi.android.dfu.DfuProgressListener;

import org.jetbrains.annotations.Nullable;

public abstract interface DfuStateListener
        extends DfuProgressListener {
    /**
     * This callback takes no address, unlike every other callback here, so from this call alone an
     * implementer cannot tell which device finished.
     */
    public abstract void onDfuFinished();

    // The address is relayed through message bundles, where it may be absent.
    void onDeviceConnecting(@Nullable String deviceAddress);

    void onDeviceConnected(@Nullable String deviceAddress);

    void onDfuProcessStarting(@Nullable String deviceAddress);

    void onDfuProcessStarted(@Nullable String deviceAddress);

    void onEnablingDfuMode(@Nullable String deviceAddress);

    void onProgressChanged(@Nullable String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal);

    void onFirmwareValidating(@Nullable String deviceAddress);

    void onDeviceDisconnecting(@Nullable String deviceAddress);

    void onDeviceDisconnected(@Nullable String deviceAddress);

    void onDfuCompleted(@Nullable String deviceAddress);

    void onDfuAborted(@Nullable String deviceAddress);

    void onError(@Nullable String deviceAddress, int error, int errorType, @Nullable String message);
}
