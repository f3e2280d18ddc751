package app.ui.util;

import android.arch.lifecycle.Observer;

import android.database.Observable;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Observable whose register and unregister calls ignore null, duplicate and unknown observers,
 * where the android.database.Observable base methods would throw.
 */
public final class ObserverList<T> extends Observable<Observer<T>> {


    public final boolean containsObserver(@NotNull Observer<T> observer) {
        Intrinsics.checkNotNullParameter(observer, "observer");
        ArrayList<Observer<T>> mObservers = this.mObservers;
        Intrinsics.checkNotNullExpressionValue(mObservers, "mObservers");
        synchronized (mObservers) {
            return this.mObservers.indexOf(observer) != -1;
        }
    }

    @Override
    public void registerObserver(@Nullable Observer<T> observer) {
        if (observer == null) return;
        ArrayList<Observer<T>> mObservers = this.mObservers;
        Intrinsics.checkNotNullExpressionValue(mObservers, "mObservers");
        synchronized (mObservers) {
            // A duplicate returns early here because the base method throws on an observer that is
            // already registered. The base method takes the same lock again.
            if (this.mObservers.contains(observer)) {
                return;
            }
            Unit unit = Unit.INSTANCE;
        }
        super.registerObserver(observer);
    }

    @Override
    public void unregisterObserver(@Nullable Observer<T> observer) {
        if (observer == null)
            return;
        ArrayList<Observer<T>> mObservers = this.mObservers;
        Intrinsics.checkNotNullExpressionValue(mObservers, "mObservers");
        synchronized (mObservers) {
            // An unknown observer returns early because the base method throws if the observer is
            // not registered.
            if (!this.mObservers.contains(observer)) {
                return;
            }
            Unit unit = Unit.INSTANCE;
        }
        super.unregisterObserver(observer);
    }

    public final void dispatchChanged(@Nullable T t) {
        ArrayList<Observer<T>> mObservers = this.mObservers;
        Intrinsics.checkNotNullExpressionValue(mObservers, "mObservers");
        synchronized (mObservers) {
            Collection observers = this.mObservers;
            Intrinsics.checkNotNullExpressionValue(observers, "mObservers");
            // Walks from the last observer to the first, so later-registered observers hear first.
            // With no observers, nothing runs.
            int i = observers.size() - 1;
            while (i >= 0) {
                mObservers.get(i).onChanged(t);
                i += -1;
            }
            Unit unit = Unit.INSTANCE;
        }
    }
}
