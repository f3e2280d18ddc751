/*
 * Saves a note offline and reopens it. With no active network, and with an account and two tags
 * stored in the database, the note screen is opened for a new event; both tags are toggled, text
 * is entered, and save is called. A second note screen opened for the same EventModel must show
 * the text and have both tag ids selected. The presenter is reached by reflection through
 * getPresenter, and its savedTags and selectedTags maps are polled rather than read at once.
 */
package com.brirotro.cardiacscout.app.note;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import app.account.AccountManager;
import app.api.CloudTest;

import com.brirotro.cardiacscout.R;
import com.brirotro.cardiacscout.model.Account;
import com.brirotro.cardiacscout.model.EventModel;
import com.brirotro.cardiacscout.presenter.NotePresenter;
import com.brirotro.cardiacscout.model.TagModel;
import com.brirotro.sdk.model.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A note with two tags saved offline comes back with its text and tags when the note screen opens again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NoteSaveTest {

    private NoteActivity open(Context context, EventModel e) {
        // The event reaches the screen as an intent extra under NotePresenter.EXTRA_EVENT_MODEL;
        // both openings pass the same object.
        Intent intent = new Intent(context, NoteActivity.class).putExtra(NotePresenter.EXTRA_EVENT_MODEL, e);
        return Robolectric.buildActivity(NoteActivity.class, intent).setup().get();
    }

    private static NotePresenter presenter(NoteActivity a) throws Exception {
        return (NotePresenter) a.getClass().getMethod("getPresenter").invoke(a);
    }

    @Test
    public void noteAndTagsComeBack() throws Exception {
        CloudTest.reset();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Account ann = new Account("ann@example.com", "abc123");
        ann.setAccountId("a1");
        AccountManager.Companion.getInstance(context).saveAccount(ann);
        EventModel e = new EventModel();
        e.setAccountId("a1");
        e.setEventType(Event.EventType.AFib);
        e.setRecordTime(System.currentTimeMillis() - 3_600_000L);

        com.j256.ormlite.dao.Dao<TagModel, ?> tags = app.database.AppDatabase.Companion.getInstance(context).getDao(TagModel.class);
        // Two tags, with ids 2 and 4; the savedTags map is awaited until it holds both.
        tags.create(new TagModel(2, "Tired"));
        tags.create(new TagModel(4, "Dizzy"));

        NoteActivity first = open(context, e);
        NotePresenter p = presenter(first);
        CloudTest.await(() -> p.getSavedTags() != null && p.getSavedTags().size() == 2);
        // The map's keys are copied into a list so the tags can be picked by position; toggling
        // index 1 and then index 0 covers both, whatever the map's order.
        java.util.List<Integer> ids = new java.util.ArrayList<>(p.getSavedTags().keySet());
        p.toggleTag(p.getSavedTags().get(ids.get(1)));
        p.toggleTag(p.getSavedTags().get(ids.get(0)));
        ((EditText) first.findViewById(R.id.etNote)).setText("felt dizzy");
        p.save();
        CloudTest.await(() -> true);

        NoteActivity second = open(context, e);
        NotePresenter again = presenter(second);
        CloudTest.await(() -> again.getSelectedTags().size() == 2);
        assertEquals("felt dizzy", ((EditText) second.findViewById(R.id.etNote)).getText().toString());
        // Both tag ids toggled on the first screen must be selected again; they are compared as
        // sets, so order does not matter.
        assertEquals(new java.util.HashSet<>(ids), again.getSelectedTags().keySet());
    }
}
