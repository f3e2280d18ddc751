/*
 * A single-method callback that signals completion, with no result value or error.
 */
package app.device.manager;

public interface CompletionCallback {

    void onComplete();
}
