/*
 * Opens the delete-local-data screen through the settings hub's row, so the screen is started with
 * whatever intent the hub queued. A saved account with id "a1" owns every row the tests create.
 * pick drives the screen's date picker dialogs. The first test checks the three refusal toasts in
 * order. The second test fills the cached ORMLite tables and a log file, deletes the range from
 * three days ago to one day ago, confirms the dialog, waits for the success toast and for the file
 * to be gone, and then inspects what remains.
 */
package com.brirotro.cardiacscout.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import app.account.AccountManager;
import app.api.CloudTest;
import app.database.AppDatabase;
import app.ui.util.StoragePaths;

import com.brirotro.cardiacscout.R;
import com.brirotro.cardiacscout.model.Account;
import com.brirotro.cardiacscout.model.EventModel;
import com.brirotro.cardiacscout.model.HealthData;
import com.brirotro.sdk.model.Event;

import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Delete local data: a date range, then the synced events, health data and files of that range are gone. */
@RunWith(RobolectricTestRunner.class)
public class DeleteCacheTest {
    private Context context;
    private DeleteCacheActivity activity;

    @Before
    public void setUp() throws Exception {
        // CloudTest is reset before the account is saved, so each test starts from the same state.
        CloudTest.reset();
        context = RuntimeEnvironment.getApplication();
        Account ann = new Account("ann@example.com", "abc123");
        ann.setAccountId("a1");
        AccountManager.Companion.getInstance(context).saveAccount(ann);
        // the settings hub's row
        SettingsActivity hub = Robolectric.setupActivity(SettingsActivity.class);
        hub.findViewById(R.id.tvDeleteData).performClick();
        activity = Robolectric.buildActivity(DeleteCacheActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup().get();
    }

    /**
     * Returns N days before now, at hour:00:00.000 local time; for example, daysAgo(2, 12) is noon
     * two days back. Zeroing the smaller fields makes equal calls return equal values, and the
     * contains checks later depend on that.
     */
    private static long daysAgo(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Clicking the field opens a DatePickerDialog; the date is set N days back and OK is pressed.
     * Idling then runs whatever the dialog's callback posted.
     */
    private void pick(int viewId, int daysAgo) {
        activity.findViewById(viewId).performClick();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds an AFib event for account a1, with record time and start time equal; the sync flag
     * marks whether it has been uploaded.
     */
    private static EventModel synced(long time, boolean sync) {
        EventModel e = new EventModel();
        e.setAccountId("a1");
        e.setEventType(Event.EventType.AFib);
        e.setEventTypeString("AFib");
        e.setRecordTime(time);
        e.setStartTime(time);
        e.setSync(sync);
        return e;
    }

    @Test
    public void emptyOrReversedRangeIsRefused() {
        // No dates gives error_empty_from. With only a from date (one day ago) it gives
        // error_empty_to. A to date three days ago falls before the from date, so it gives
        // error_end_start.
        activity.findViewById(R.id.btnDelete).performClick();
        assertEquals(context.getString(R.string.error_empty_from), ShadowToast.getTextOfLatestToast());
        pick(R.id.tvFrom, 1);
        activity.findViewById(R.id.btnDelete).performClick();
        assertEquals(context.getString(R.string.error_empty_to), ShadowToast.getTextOfLatestToast());
        pick(R.id.tvTo, 3);
        activity.findViewById(R.id.btnDelete).performClick();
        assertEquals(context.getString(R.string.error_end_start), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowsAndFilesInTheRangeAreDeleted() throws Exception {
        Dao<EventModel, Object> events = AppDatabase.Companion.getInstance(context).getCachedDao(EventModel.class);
        // Noon two days ago, synced, is inside the range. 13:00 two days ago, unsynced, is also
        // inside the range. Noon nine days ago, synced, is outside it.
        events.create(synced(daysAgo(2, 12), true));
        events.create(synced(daysAgo(2, 13), false));
        events.create(synced(daysAgo(9, 12), true));
        Dao<HealthData, Object> samples = AppDatabase.Companion.getInstance(context).getCachedDao(HealthData.class);
        // One health sample falls inside the range (one day ago) and one falls outside it (nine
        // days ago).
        for (int days : new int[]{1, 9}) {
            HealthData h = new HealthData();
            h.setAccountId("a1");
            h.setRecordTime(daysAgo(days, 12));
            samples.create(h);
        }
        File log = new File(StoragePaths.INSTANCE.getLogsDir(context), "app.log");
        log.getParentFile().mkdirs();
        assertTrue(log.createNewFile());

        // The range runs from three days ago to one day ago; the delete click then opens a
        // confirmation dialog, which is accepted.
        pick(R.id.tvFrom, 3);
        pick(R.id.tvTo, 1);
        activity.findViewById(R.id.btnDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test waits for both the success toast and the log file's removal, because neither is
        // expected to be there as soon as the button is clicked.
        CloudTest.await(() -> context.getString(R.string.delete_ok).equals(ShadowToast.getTextOfLatestToast()) && !log.exists());

        List<Long> left = new ArrayList<>();
        for (EventModel e : events.queryForAll()) {
            left.add(e.getRecordTime());
        }
        // the unsynced event in the range stays until it has been uploaded
        assertEquals(2, left.size());
        // The event nine days ago is outside the range, and the unsynced one inside it is kept.
        assertTrue(left.contains(daysAgo(9, 12)));
        assertTrue(left.contains(daysAgo(2, 13)));
        // Only the sample from nine days ago should remain.
        assertEquals(1, samples.queryForAll().size());
        assertFalse(log.exists());
    }
}
