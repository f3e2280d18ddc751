/*
 * Builds the same ordinal-to-case table as EventTypeMap, mapping each listed Event.EventType to
 * 1–6, with unlisted constants left at 0. The two arrays are separate objects, so a change in one
 * is not seen through the other.
 */
package app.event.util;

import com.brirotro.sdk.model.Event;

public final class EventTypeLookup {

    // Switch case index for each event type, by ordinal.
    public static final int[] $SwitchMap$com$brirotro$sdk$model$Event$EventType = new int[Event.EventType.values().length];

    static {
        $SwitchMap$com$brirotro$sdk$model$Event$EventType[Event.EventType.Unclassified.ordinal()] = 1;
        $SwitchMap$com$brirotro$sdk$model$Event$EventType[Event.EventType.Normal.ordinal()] = 2;
        $SwitchMap$com$brirotro$sdk$model$Event$EventType[Event.EventType.AFib.ordinal()] = 3;
        $SwitchMap$com$brirotro$sdk$model$Event$EventType[Event.EventType.Activity.ordinal()] = 4;
        $SwitchMap$com$brirotro$sdk$model$Event$EventType[Event.EventType.Unknown.ordinal()] = 5;
        $SwitchMap$com$brirotro$sdk$model$Event$EventType[Event.EventType.Pause.ordinal()] = 6;
    }
}
