/*
 * Runs the data source with no active network, so calls are served from the app's own database,
 * then checks paging, filtering, note storage and tag replacement on what it reads back. setUp
 * resets the shared cloud helper and removes the active network before it obtains the data source.
 * Each test writes through the source and idles the main looper so that queued work and callbacks
 * run before results are read. Got, which CloudAccountTest also uses, records every value, list or
 * error a call hands back.
 */
package app.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import app.api.CloudTest;
import app.base.error.ApiError;
import app.pager.ListListener;
import app.pager.Loader;
import app.pager.ValueListener;

import com.brirotro.cardiacscout.model.Account;
import com.brirotro.cardiacscout.model.EventModel;
import com.brirotro.cardiacscout.model.NoteModel;
import com.brirotro.cardiacscout.model.TagModel;
import com.brirotro.sdk.model.Event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** With no network the data source keeps events, notes and tags in the database and reads them back. */
@RunWith(RobolectricTestRunner.class)
public class OfflineDataTest {
    private SyncDataSource data;
    private Account ann;

    @Before
    public void setUp() throws Exception {
        CloudTest.reset();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        data = SyncDataSource.Factory.getInstance(context);
        ann = new Account("ann@example.com", "abc123");
        ann.setAccountId("a1");
    }

    /**
     * Builds an event that lasts 30 s from its start, with the record time equal to the start; the
     * queries below compare record times.
     */
    static EventModel event(String accountId, Event.EventType type, long time, boolean marked) {
        EventModel e = new EventModel();
        e.setAccountId(accountId);
        e.setEventType(type);
        e.setStartTime(time);
        e.setEndTime(time + 30000);
        e.setRecordTime(time);
        e.setMark(marked);
        return e;
    }

    /** Collects what a call hands back. */
    static final class Got<T> implements ListListener<T>, ValueListener<T>, Loader {
        final List<T> list = new ArrayList<>();
        volatile ApiError error;
        volatile boolean done;

        @Override
        public void loadMore() {
            // loadMore also counts as completion, so a call that only signals further pages still
            // ends the wait.
            done = true;
        }

        @Override
        public void onList(List<? extends T> l) {
            list.addAll(l);
            done = true;
        }

        @Override
        public void onValue(T value) {
            list.add(value);
            done = true;
        }

        @Override
        public void onError(ApiError e) {
            error = e;
            done = true;
        }
    }

    private List<Long> page(long before, long size, Event.EventType[] types, Boolean marked) {
        Got<EventModel> got = new Got<>();
        // Asks for one page of ann's events recorded before the given time, at most size long,
        // narrowed by types and mark where these are given.
        data.queryEvents(null, ann, before, size, 1, types, marked, got);
        // Results are posted to the main looper, so it is idled before the collector is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Long> times = new ArrayList<>();
        for (EventModel e : got.list) {
            times.add(e.getRecordTime());
        }
        return times;
    }

    @Test
    public void eventsArePagedAndFiltered() {
        data.markEvent(null, event("a1", Event.EventType.AFib, 1000, true), null);
        data.markEvent(null, event("a1", Event.EventType.Pause, 2000, false), null);
        data.markEvent(null, event("a1", Event.EventType.AFib, 3000, false), null);
        data.markEvent(null, event("a1", Event.EventType.Normal, 4000, false), null);
        data.markEvent(null, event("b2", Event.EventType.AFib, 3500, false), null);
        // The b2 event and the Normal event are there to show that the queries leave them out.
        shadowOf(Looper.getMainLooper()).idle();

        // newest first, AFib and Pause only, this account only
        assertEquals(Arrays.asList(3000L, 2000L), page(10000, 2, null, null));
        // The event at 2000 is not on this page, so the bound is exclusive: the page before 2000
        // holds only 1000.
        assertEquals(Arrays.asList(1000L), page(2000, 2, null, null));
        assertEquals(Arrays.asList(3000L, 1000L), page(10000, 10, new Event.EventType[]{Event.EventType.AFib}, null));
        // Only the first event was marked, so marked=true leaves just 1000.
        assertEquals(Arrays.asList(1000L), page(10000, 10, null, true));
    }

    @Test
    public void anEventUploadedOfflineIsKeptAndReported() {
        Got<EventModel> got = new Got<>();
        data.uploadEvent(null, event("a1", Event.EventType.AFib, 6000, false), got);
        shadowOf(Looper.getMainLooper()).idle();
        // Even offline the upload reports success with no error, and the event is kept locally for
        // the page query.
        assertTrue(got.done && got.error == null);
        assertEquals(Arrays.asList(6000L), page(10000, 10, null, null));
    }

    @Test
    public void aNoteIsKeptOncePerEventAndTagsAreReplaced() {
        EventModel e = event("a1", Event.EventType.AFib, 5000, false);
        NoteModel note = new NoteModel("a1", 5000L);
        note.setMessage("after stairs");
        note.setTags(new int[]{1});
        data.updateNote(null, note, null);
        NoteModel again = new NoteModel("a1", 5000L);
        again.setMessage("after running");
        again.setTags(new int[]{1, 2});
        // This note has the same account and time as the first one, so it replaces that note
        // instead of adding a second.
        data.updateNote(null, again, null);
        shadowOf(Looper.getMainLooper()).idle();

        Got<NoteModel> got = new Got<>();
        data.addNote(null, ann, e, got);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("after running", got.list.get(0).getMessage());
        assertArrayEquals(new int[]{1, 2}, got.list.get(0).getTags());

        data.deleteTags(null, Arrays.asList(new TagModel(1, "Cough"), new TagModel(2, "Dizzy")), null);
        // The tags passed to this call replace the stored set: after the second call only Tired is
        // left.
        data.deleteTags(null, Arrays.asList(new TagModel(3, "Tired")), null);
        Got<TagModel> tags = new Got<>();
        data.getTags(null, tags);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tags.list.size());
        assertEquals("Tired", tags.list.get(0).getTagName());
    }
}
