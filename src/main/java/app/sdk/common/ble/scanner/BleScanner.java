/*
 * Runs one Bluetooth LE scan at a time and reports it to a BleScanListener: onStart, then each
 * result, then onStop or onError. startScan checks the Bluetooth runtime, starts the scan and
 * posts stopTask on the main thread to end it after the options' duration. stopScan and a scan
 * failure both clear the listener and the flag and cancel that task.
 */
package app.sdk.common.ble.scanner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brirotro.sdk.common.ble.BleRuntimeChecker;
import com.brirotro.sdk.common.ble.scan.BleScanListener;
import com.brirotro.sdk.common.ble.scan.ScanOptions;

import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * One LE scan at a time through the Nordic scanner compat library. A scan ends when its duration
 * is over, on stopScan, or with an error; a new startScan stops the running one first.
 */
public class BleScanner {
    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public BleScanListener listener;
    /**
     * Results are forwarded only while this is true, so any that arrive after a stop are dropped.
     */
    public boolean scanning;

    public final Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    public final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BleScanListener l = listener;
            if (scanning && l != null) {
                l.onScanResult(result);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Each batched result goes through the single-result path and its scanning check.
            for (ScanResult result : results) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // The listener is taken before it is cleared so that the error still reaches it. The
            // scanner is not asked to stop here, and no onStop follows.
            BleScanListener l = listener;
            scanning = false;
            listener = null;
            handler.removeCallbacks(stopTask);
            if (l != null) {
                l.onError(errorCode, "scan failed, code = " + errorCode);
            }
        }
    };

    public BleScanner(Context context) {
        this.context = context;
    }

    public void startScan(ScanOptions options, BleScanListener scanListener) {
        // A scan that is already running ends first, and its listener gets onStop before the new
        // scan starts.
        stopScan();
        int result = BleRuntimeChecker.checkBleRuntime(context);
        if (result != BleRuntimeChecker.CHECK_RESULT_OK) {
            // When the check fails, the listener gets onError without onStart, and nothing is left
            // running.
            scanListener.onError(result, "runtime checking not pass, code = " + result);
            return;
        }
        listener = scanListener;
        scanning = true;
        scanListener.onStart();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .build();
        // Null filters mean every advertising device is reported, and a report delay of 0 delivers
        // results one by one.
        BluetoothLeScannerCompat.getScanner().startScan(null, settings, callback);
        handler.postDelayed(stopTask, options.getDuration());
    }

    public void stopScan() {
        // Does nothing when no scan is running, so destroy and repeated calls after a stop are
        // no-ops.
        if (!scanning) {
            return;
        }
        BleScanListener l = listener;
        scanning = false;
        listener = null;
        handler.removeCallbacks(stopTask);
        BluetoothLeScannerCompat.getScanner().stopScan(callback);
        if (l != null) {
            l.onStop();
        }
    }

    public void destroy() {
        stopScan();
    }
}
