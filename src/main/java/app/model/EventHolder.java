/*
 * Immutable wrapper around one EventModel. The constructor rejects null with Kotlin's parameter
 * check, and the final field keeps the same event for the holder's lifetime.
 */
package app.model;

import com.brirotro.cardiacscout.model.EventModel;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class EventHolder {

    @NotNull
    public final EventModel event;

    public EventHolder(@NotNull EventModel eventModel) {
        Intrinsics.checkNotNullParameter(eventModel, "eventModel");
        this.event = eventModel;
    }

    @NotNull
    public final EventModel getEvent() {
        return event;
    }

}
