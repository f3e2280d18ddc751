/*
 * Asks for a high-priority connection interval as a queued request; the stack's yes or no is
 * returned at once, so execute finishes the request and reports the answer in the same call.
 */
package app.ble.connect.request;

import android.bluetooth.BluetoothGatt;

import ble.request.base.BleRequest;
import ble.request.base.RequestCallback;
import ble.request.base.RequestOptions;

/**
 * Queued request for a high-priority connection interval; answered at once by the stack.
 */
public class IndicateCallbacks extends BleRequest {

    public IndicateCallbacks(String tag, PriorityCallback callback) {
        // Built with default options since no timeout is ever armed.
        super(tag, callback, new RequestOptions.Builder().build());
    }

    @Override
    public String getRequestName() {
        return "IndicateCallbacks";
    }

    @Override
    public void execute() {
        // No startTimeout here: the boolean return is the whole answer, with no later callback to
        // wait for.
        boolean accepted = getGatt().requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        // Taken before finish(); a null callback means the answer is dropped.
        PriorityCallback callback = (PriorityCallback) requestCallback;
        finish();
        if (callback != null) {
            callback.onComplete(accepted);
        }
    }

    public interface PriorityCallback extends RequestCallback {
        void onComplete(boolean accepted);
    }
}
