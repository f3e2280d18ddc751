package app.base.ui;

import android.arch.lifecycle.Observer;
import android.database.Observable;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Observer set that ignores duplicate registrations and unknown unregistrations.
 * android.database.Observable would throw IllegalStateException for either.
 */
public final class ThreadSafeObservable<T> extends Observable<Observer<T>> {

    public final boolean containsObserver(@NotNull Observer<T> observer) {
        ArrayList mObservers = this.mObservers;
        synchronized (mObservers) {
            return this.mObservers.indexOf(observer) != -1;
        }
    }

    @Override
    public void registerObserver(@Nullable Observer<T> observer) {
        if (observer != null) {
            ArrayList mObservers = this.mObservers;
            synchronized (mObservers) {
                if (this.mObservers.contains(observer)) {
                    return;
                }
            }

            super.registerObserver(observer);
        }
    }

    @Override
    public void unregisterObserver(@Nullable Observer<T> observer) {
        if (observer != null) {
            ArrayList mObservers = this.mObservers;
            synchronized (mObservers) {
                if (!this.mObservers.contains(observer)) {
                    return;
                }
            }

            super.unregisterObserver(observer);
        }
    }

    public final void dispatchChanged(@Nullable T value) {
        ArrayList mObservers = this.mObservers;
        synchronized (mObservers) {
            Collection mObservers1 = this.mObservers;
            int size = mObservers1.size();

            // Runs from last to first under the lock, so an observer that unregisters itself in
            // onChanged leaves the remaining indices valid.
            while (--size >= 0) {
                this.mObservers.get(size).onChanged(value);
            }
        }
    }
}
