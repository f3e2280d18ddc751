/*
 * Keeps a single process-wide DfuStateListener slot; registering replaces the previous listener,
 * and unregistering clears it only when the same instance is passed.
 */
package app.device.listener

import android.content.Context

class ListenerHolder {
    companion object {
        var listener: DfuStateListener? = null
        fun register(context: Context, listener: DfuStateListener) {
            this.listener = listener
        }

        fun unregister(context: Context, listener: DfuStateListener) {
            if (this.listener === listener) this.listener = null
        }
    }

}
