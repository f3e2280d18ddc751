/*
 * Robolectric tests of two dashboard banners. The event banner's message follows a count changed
 * through incrementCount, reset and setCount, and the disconnection banner switches its message on
 * MutableFlag events posted to the default EventBus.
 */
package com.brirotro.cardiacscout.app.topview;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.model.MutableFlag;

import com.brirotro.cardiacscout.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The event-detection and disconnection banners of the dashboard. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StatusBannersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eventBannerCountsDetectedEvents() {
        EventDetectionView view = new EventDetectionView(context);
        view.incrementCount();
        view.incrementCount();
        TextView message = view.findViewById(R.id.tvMessage);
        assertEquals(context.getString(R.string.top_view_event_message, "2"), message.getText().toString());
        // reset sets the count back to 0 rather than decrementing it.
        view.reset();
        assertEquals(context.getString(R.string.top_view_event_message, "0"), message.getText().toString());
        view.setCount(5);
        assertEquals(context.getString(R.string.top_view_event_message, "5"), message.getText().toString());
    }

    @Test
    public void disconnectionBannerFollowsTheDisconnectEvent() {
        DisconnectionView view = new DisconnectionView(context);
        TextView message = view.findViewById(R.id.tvMessage);
        // The view receives the flag from the default bus as soon as it is constructed; false
        // shows the second message and true the first.
        EventBus.getDefault().post(new MutableFlag(false));
        assertEquals(context.getString(R.string.top_view_disconnect_message2), message.getText().toString());
        EventBus.getDefault().post(new MutableFlag(true));
        assertEquals(context.getString(R.string.top_view_disconnect_message), message.getText().toString());
        // Unregistered so the view stops receiving from the process-wide default bus in later
        // tests.
        EventBus.getDefault().unregister(view);
    }
}
