package com.brirotro.cardiacscout.app.history;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.account.AccountManager;
import app.api.CloudTest;
import app.base.error.ApiError;
import app.database.SyncDataSource;
import app.event.type.HistoryHeaderItem;
import app.event.type.HistoryItem;
import app.pager.ValueListener;

import cloud.CloudServer;

import com.brirotro.cardiacscout.R;
import com.brirotro.cardiacscout.model.Account;
import com.brirotro.cardiacscout.model.EventModel;
import com.brirotro.sdk.model.Event;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** History list: pages of 20, newest first, under week headers; load more appends the rest. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HistoryListTest {
    private CloudServer cloud;

    @After
    public void tearDown() {
        if (cloud != null) cloud.stop();
    }

    private static EventModel event(String accountId, long t) {
        EventModel e = new EventModel();
        e.setAccountId(accountId);
        e.setEventType(Event.EventType.AFib);
        e.setHr(70);
        e.setStartTime(t);
        e.setEndTime(t + 30000);
        e.setRecordTime(t);
        return e;
    }

    /** Event rows in the list (week headers and the load-more footer left out). */
    private static int events(RecyclerView.Adapter<?> adapter) throws Exception {
        return rows(adapter, 0).replaceAll("\\|-?\\d+", "").length();
    }

    /** Rows as text: a header "|" and its days before sunday, an event "." ("!" if not under the header above). */
    private static String rows(RecyclerView.Adapter<?> adapter, long sunday) throws Exception {
        StringBuilder b = new StringBuilder();
        HistoryHeaderItem header = null;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object row = adapter.getClass().getMethod("getItem", int.class).invoke(adapter, i);
            if (row instanceof HistoryHeaderItem) {
                header = (HistoryHeaderItem) row;
                b.append('|').append(Math.round((sunday - header.getStart()) / 86_400_000.0));
            } else if (row instanceof HistoryItem) {
                b.append(((HistoryItem) row).getHeader() == header ? "." : "!");
            }
        }
        return b.toString();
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
            data.markEvent(null, event("a1", now - 3_600_000L * (i + 1)), null);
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

    /** Online: the server's events by week; a pull shows a new one on top; scrolling down loads the rest. */
    @Test
    public void onlineWeeksPullToRefreshLoadMore() throws Exception {
        cloud = CloudTest.start();
        Context context = RuntimeEnvironment.getApplication();
        CloudTest.emailUser(cloud, "ann@example.com", "abc123");
        SyncDataSource data = SyncDataSource.Factory.getInstance(context);
        Object[] in = {null};
        AtomicInteger replies = new AtomicInteger();
        ValueListener into = new ValueListener<Object>() {
            public void onValue(Object v) { in[0] = v; replies.incrementAndGet(); }
            public void onError(ApiError error) { throw new AssertionError(error.getErrorMessage()); }
        };
        data.login(null, new Account("ann@example.com", "abc123"), Account.LoginType.Email, into);
        CloudTest.await(() -> in[0] != null);
        Account ann = (Account) in[0];
        AccountManager.Companion.getInstance(context).saveAccount(ann);

        // daily from 2 h before this week's Sunday 00:00: 7 events in each of the three weeks before, 4 in the fourth
        long sunday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY))
                .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        for (int i = 0; i < 25; i++) data.markEvent(null, event(ann.getAccountId(), sunday - 3_600_000L * (2 + 24 * i)), into);
        CloudTest.await(() -> replies.get() == 26);

        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        CloudTest.await(() -> events(adapter) == 20);
        assertEquals("|7.......|14.......|21......", rows(adapter, sunday));

        // a new event reaches the server; a pull ends in the spinner's animation end calling the
        // listener the activity set (Robolectric runs no view animation ends), so that is called
        data.markEvent(null, event(ann.getAccountId(), System.currentTimeMillis() - 1000), into);
        CloudTest.await(() -> replies.get() == 27);
        java.lang.reflect.Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pulled.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(activity.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        CloudTest.await(() -> rows(adapter, sunday).startsWith("|0."));
        assertEquals("|0.|7.......|14.......|21.....", rows(adapter, sunday));

        // scrolled to the end, the rest joins the last week's header, then an earlier week's under its own
        list.scrollToPosition(adapter.getItemCount() - 1);
        CloudTest.await(() -> events(adapter) == 26);
        assertEquals("|0.|7.......|14.......|21.......|28....", rows(adapter, sunday));
    }
}
