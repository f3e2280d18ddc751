package app.model;

import com.brirotro.cardiacscout.model.EventModel;

import h.v1.d.i0;

import org.jetbrains.annotations.NotNull;

/**
 * Holds one EventModel; the reference is final and cannot be replaced.
 */
public final class EventHolder {

    @NotNull
    public final EventModel event;

    public EventHolder(@NotNull EventModel eventModel) {
        i0.f(eventModel, "eventModel");
        this.event = eventModel;
    }

    @NotNull
    public final EventModel getEvent() {
        return event;
    }

}
