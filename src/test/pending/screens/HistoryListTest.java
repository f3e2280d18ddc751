package com.brirotro.cardiacscout.app.history;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import app.account.AccountManager;
import app.api.CloudTest;
import app.database.SyncDataSource;
import app.event.type.HistoryItem;

import com.brirotro.cardiacscout.R;
import com.brirotro.cardiacscout.model.Account;
import com.brirotro.cardiacscout.model.EventModel;
import com.brirotro.sdk.model.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** History list from the local database (no network): pages of 20, newest first, load more appends the rest. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HistoryListTest {

    /** Event rows in the list (week headers and the load-more footer left out). */
    private static int events(RecyclerView.Adapter<?> adapter) throws Exception {
        java.lang.reflect.Method getItem = adapter.getClass().getMethod("getItem", int.class);
        int n = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (getItem.invoke(adapter, i) instanceof HistoryItem) n++;
        }
        return n;
    }

    @Test
    public void pagesOfTwentyThenLoadMore() throws Exception {
        CloudTest.reset();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Account ann = new Account("ann@example.com", "abc123");
        ann.setAccountId("a1");
        AccountManager.Companion.getInstance(context).saveAccount(ann);
        SyncDataSource data = SyncDataSource.Factory.getInstance(context);
        long now = System.currentTimeMillis();
        for (int i = 0; i < 25; i++) {
            EventModel e = new EventModel();
            e.setAccountId("a1");
            e.setEventType(Event.EventType.AFib);
            long t = now - 3_600_000L * (i + 1);
            e.setStartTime(t);
            e.setEndTime(t + 30000);
            e.setRecordTime(t);
            data.markEvent(null, e, null);
        }
        shadowOf(Looper.getMainLooper()).idle();

        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        CloudTest.await(() -> events(adapter) == 20);

        // the list's endless-scroll callback (the presenter is FlexibleAdapter's listener)
        Object presenter = activity.getClass().getMethod("getPresenter").invoke(activity);
        presenter.getClass().getMethod("onLoadMore", int.class, int.class).invoke(presenter, 20, 1);
        CloudTest.await(() -> events(adapter) == 25);
    }
}
