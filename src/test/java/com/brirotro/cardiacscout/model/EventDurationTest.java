package com.brirotro.cardiacscout.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How long an event lasted, as the history list, its detail and the report show it. */
@RunWith(RobolectricTestRunner.class)
public class EventDurationTest {

    @Test
    public void aDayOrMoreIsCountedInHours() {
        EventModel event = new EventModel();
        event.setStartTime(0L);
        event.setEndTime(90_000_000L);
        assertEquals("25 h 0 min", EventModel.Companion.formatTimeOffset(RuntimeEnvironment.getApplication(), event));
    }
}
