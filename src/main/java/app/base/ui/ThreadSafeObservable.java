/*
 * Observer list for lifecycle Observer callbacks in which registration checks, membership tests
 * and dispatch all lock the inherited mObservers list.
 */
package app.base.ui;

import android.arch.lifecycle.Observer;
import android.database.Observable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ThreadSafeObservable<T> extends Observable<Observer<T>> {

    public final boolean containsObserver(@NotNull Observer<T> observer) {
        synchronized (mObservers) {
            return mObservers.indexOf(observer) != -1;
        }
    }

    @Override
    public void registerObserver(@Nullable Observer<T> observer) {
        if (observer != null) {
            synchronized (mObservers) {
                // The base registerObserver throws on duplicates; checking first turns a repeat
                // into a no-op, and unregisterObserver does the same for absent observers.
                if (mObservers.contains(observer)) {
                    return;
                }
            }

            super.registerObserver(observer);
        }
    }

    @Override
    public void unregisterObserver(@Nullable Observer<T> observer) {
        if (observer != null) {
            synchronized (mObservers) {
                if (!mObservers.contains(observer)) {
                    return;
                }
            }

            super.unregisterObserver(observer);
        }
    }

    public final void dispatchChanged(@Nullable T value) {
        synchronized (mObservers) {
            int size = mObservers.size();

            // Walks from last to first, so the most recently registered observer is notified
            // first; callbacks run while the lock is held.
            while (--size >= 0) {
                mObservers.get(size).onChanged(value);
            }
        }
    }
}
