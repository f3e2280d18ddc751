package app.device.listener;

import no.nordicsemi.android.dfu.DfuProgressListener;

/**
 * Adds a finish notification on top of the Nordic DFU progress callbacks.
 */
public abstract interface DfuStateListener
        extends DfuProgressListener {
    public abstract void onDfuFinished();
}
