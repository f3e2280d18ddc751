package app.ui.util;

import a.a.b.p;

import android.database.Observable;

import h.h1;
import h.v1.d.i0;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Observable whose register and unregister calls ignore null, duplicate and unknown observers,
 * where the android.database.Observable base methods would throw.
 */
public final class ObserverList<T> extends Observable<p<T>> {


    public final boolean containsObserver(@NotNull p<T> observer) {
        i0.f(observer, "observer");
        ArrayList<p<T>> mObservers = this.mObservers;
        i0.a(mObservers, "mObservers");
        synchronized (mObservers) {
            return this.mObservers.indexOf(observer) != -1;
        }
    }

    @Override
    public void registerObserver(@Nullable p<T> observer) {
        if (observer == null) return;
        ArrayList<p<T>> mObservers = this.mObservers;
        i0.a(mObservers, "mObservers");
        synchronized (mObservers) {
            // A duplicate returns early here because the base method throws on an observer that is
            // already registered. The base method takes the same lock again.
            if (this.mObservers.contains(observer)) {
                return;
            }
            h1 unit = h1.a;
        }
        super.registerObserver(observer);
    }

    @Override
    public void unregisterObserver(@Nullable p<T> observer) {
        if (observer == null)
            return;
        ArrayList<p<T>> mObservers = this.mObservers;
        i0.a(mObservers, "mObservers");
        synchronized (mObservers) {
            // An unknown observer returns early because the base method throws if the observer is
            // not registered.
            if (!this.mObservers.contains(observer)) {
                return;
            }
            h1 unit = h1.a;
        }
        super.unregisterObserver(observer);
    }

    public final void dispatchChanged(@Nullable T t) {
        ArrayList<p<T>> mObservers = this.mObservers;
        i0.a(mObservers, "mObservers");
        synchronized (mObservers) {
            Collection observers = this.mObservers;
            i0.a(observers, "mObservers");
            // Walks from the last observer to the first, so later-registered observers hear first.
            // With no observers, nothing runs.
            int i = observers.size() - 1;
            while (i >= 0) {
                mObservers.get(i).onChanged(t);
                i += -1;
            }
            h1 unit = h1.a;
        }
    }
}
