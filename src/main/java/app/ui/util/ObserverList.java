/*
 * Registry of lifecycle Observers that tolerates null and repeated registration. registerObserver
 * and unregisterObserver ignore null observers, duplicates and unknown observers instead of
 * passing them to Observable, whose own methods throw in those cases. dispatchChanged delivers one
 * value to every registered observer.
 */
package app.ui.util;

import android.arch.lifecycle.Observer;

import android.database.Observable;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ObserverList<T> extends Observable<Observer<T>> {


    public final boolean containsObserver(@NotNull Observer<T> observer) {
        Intrinsics.checkNotNullParameter(observer, "observer");
        synchronized (mObservers) {
            return mObservers.indexOf(observer) != -1;
        }
    }

    @Override
    public void registerObserver(@Nullable Observer<T> observer) {
        if (observer == null) return;
        synchronized (mObservers) {
            if (mObservers.contains(observer)) {
                return;
            }
        }
        super.registerObserver(observer);
    }

    @Override
    public void unregisterObserver(@Nullable Observer<T> observer) {
        if (observer == null)
            return;
        synchronized (mObservers) {
            if (!mObservers.contains(observer)) {
                return;
            }
        }
        super.unregisterObserver(observer);
    }

    /**
     * Calls observers from newest to oldest while holding the list lock, so a slow onChanged
     * delays register and unregister calls on other threads.
     */
    public final void dispatchChanged(@Nullable T t) {
        synchronized (mObservers) {
            int i = mObservers.size() - 1;
            while (i >= 0) {
                mObservers.get(i).onChanged(t);
                i--;
            }
        }
    }
}
