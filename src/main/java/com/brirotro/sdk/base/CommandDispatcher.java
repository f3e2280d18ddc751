package com.brirotro.sdk.base;

/**
 * Runs a patch's commands one at a time over its connection (implemented by the BLE layer).
 * A command writes its request frame, or reads a characteristic, through it, and tells it when
 * the command has finished so that the next one can run.
 */
public interface CommandDispatcher {

    /** Writes the command's request frame; the write result comes back in onCharacterWriteComplete. */
    void write(RealCommand command, byte[] data);

    /** Reads the characteristic named by item (see ReadHelper); the value comes back in parseResponse. */
    void read(RealCommand command, String item);

    /** The command completed, failed or was cancelled. */
    void onCommandFinished(RealCommand command);
}
