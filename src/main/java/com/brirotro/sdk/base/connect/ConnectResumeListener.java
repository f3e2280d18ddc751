package com.brirotro.sdk.base.connect;

import com.brirotro.sdk.model.Device;

/**
 * Hooks of the reconnect monitor: a resume round may be skipped (onResume returns true), and the
 * scan it runs is reported.
 */
public interface ConnectResumeListener {
    boolean onResume(Device device);

    void onStartScan();

    void onStopScan();
}
