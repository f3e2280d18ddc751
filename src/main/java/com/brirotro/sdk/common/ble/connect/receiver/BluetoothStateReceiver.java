/*
 * Filters for adapter state changes and posts each one as a BluetoothStateEvent on the default
 * event bus. It then forwards the same intent to every added receiver, in the order they were
 * added. addListener ignores a receiver already present.
 */
package com.brirotro.sdk.common.ble.connect.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.ble.connect.event.BluetoothStateEvent;
import app.protocol.codec.EventBusUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the adapter state broadcast, posts it as a BluetoothStateEvent and hands it on to the
 * added listeners.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {
    public final List<BroadcastReceiver> listeners = new ArrayList<>();

    public synchronized void addListener(BroadcastReceiver listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void clearListeners() {
        listeners.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        // ERROR is the fallback when the extra is missing, and it is posted like any other state.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        EventBusUtils.getDefaultBus().post(new BluetoothStateEvent(state));
        // Listeners run on a snapshot taken under the lock. A listener may therefore add or clear
        // listeners during its callback without a ConcurrentModificationException, and the lock is
        // not held while listeners run.
        List<BroadcastReceiver> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (BroadcastReceiver listener : copy) {
            listener.onReceive(context, intent);
        }
    }
}
