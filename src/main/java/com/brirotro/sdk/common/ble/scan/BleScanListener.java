package com.brirotro.sdk.common.ble.scan;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Callbacks of one scan from BleScanner.
 */
public interface BleScanListener {
    void onStart();

    void onScanResult(ScanResult result);

    void onStop();

    void onError(int code, String msg);
}
