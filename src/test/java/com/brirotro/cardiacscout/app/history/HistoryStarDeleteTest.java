/*
 * Drives the history presenter with the network turned off. One event is stored for a saved
 * account and the history screen is built. The event is then unmarked, marked again and removed,
 * and each step is checked by reading the first stored EventModel back from the database. The
 * counter loader is the shared signal: its loadMore raises the done count once per completed mark
 * or unmark, and any ApiError it receives fails the test.
 */
package com.brirotro.cardiacscout.app.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import app.account.AccountManager;
import app.api.CloudTest;
import app.base.error.ApiError;
import app.database.AppDatabase;
import app.database.SyncDataSource;
import app.event.type.HistoryHeaderItem;
import app.event.type.HistoryItem;
import app.pager.Loader;

import com.brirotro.cardiacscout.model.Account;
import com.brirotro.cardiacscout.model.EventModel;
import com.brirotro.cardiacscout.presenter.HistoryPresenter;
import com.brirotro.sdk.model.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Star, unstar and delete from the history list, offline: each change lands in the local database. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HistoryStarDeleteTest {
    /**
     * One-element array so the anonymous Loader can increment it and the awaited lambdas can read
     * it; it reads 1 after the unmark and 2 after the mark.
     */
    private final int[] done = new int[1];
    private final Loader counter = new Loader() {
        @Override public void loadMore() { done[0]++; }
        @Override public void onError(ApiError error) { throw new AssertionError(error.getErrorMessage()); }
    };

    /**
     * First row of the EventModel table, or null when the table is empty, which is how the final
     * removal is detected; only one event is stored, so index 0 is that event.
     */
    private EventModel stored() throws Exception {
        java.util.List<EventModel> all = AppDatabase.Companion.getInstance(RuntimeEnvironment.getApplication())
                .getDao(EventModel.class).queryForAll();
        return all.isEmpty() ? null : all.get(0);
    }

    @Test
    public void starUnstarDelete() throws Exception {
        CloudTest.reset();
        Context context = RuntimeEnvironment.getApplication();
        // A null active network makes the device look offline, so the changes below go to the
        // local database.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Account ann = new Account("ann@example.com", "abc123");
        ann.setAccountId("a1");
        AccountManager.Companion.getInstance(context).saveAccount(ann);
        EventModel e = new EventModel();
        e.setAccountId("a1");
        e.setEventType(Event.EventType.AFib);
        // The event starts an hour back (3,600,000 ms before now) and ends 30,000 ms later.
        long t = System.currentTimeMillis() - 3_600_000L;
        e.setStartTime(t);
        e.setEndTime(t + 30000);
        e.setRecordTime(t);
        SyncDataSource.Factory.getInstance(context).markEvent(null, e, null);
        // Drains the main looper's queued tasks before the history screen is built.
        shadowOf(Looper.getMainLooper()).idle();

        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // getPresenter is reached through reflection, looked up by its public name on the
        // activity's runtime class.
        HistoryPresenter presenter = (HistoryPresenter) activity.getClass().getMethod("getPresenter").invoke(activity);
        HistoryItem item = new HistoryItem(stored(), new HistoryHeaderItem("this week", t));

        // Unmark runs before mark so each assert sees the flag flip; the same counter is passed
        // both times, so the awaited count goes 1, then 2.
        presenter.unmarkEvent(item, counter);
        CloudTest.await(() -> done[0] == 1);
        assertFalse(stored().isMark());
        presenter.markEvent(item, counter);
        CloudTest.await(() -> done[0] == 2);
        assertTrue(stored().isMark());
        // Removal takes no loader, so completion is awaited by polling until the table is empty.
        presenter.removeEvent(0, stored());
        CloudTest.await(() -> stored() == null);
    }
}
