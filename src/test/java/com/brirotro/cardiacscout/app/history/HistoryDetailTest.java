/*
 * One test logs in on a cloud server, uploads an AFib event of five one-second ECG records, and
 * opens it from the history list. It then checks the detail screen in portrait and landscape:
 * heart rate and time follow whichever second sits at the centre of the draggable ECG. It also
 * checks that learn more opens the AFib page, that a star is kept on the server without
 * duplicating samples, that share reaches the chooser, and that an unstar the server never
 * receives shows a toast. Results of the async data-source calls arrive through a ValueListener
 * into a one-element array, which the test polls and resets between calls.
 */
package com.brirotro.cardiacscout.app.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.account.AccountManager;
import app.api.CloudTest;
import app.base.error.ApiError;
import app.config2.DateFormatCache;
import app.database.SyncDataSource;
import app.history.detail.HistoryDetailLandFragment;
import app.pager.ValueListener;

import cloud.CloudServer;

import com.brirotro.cardiacscout.R;
import com.brirotro.cardiacscout.app.AppWebSiteActivity;
import com.brirotro.cardiacscout.model.Account;
import com.brirotro.cardiacscout.model.EventModel;
import com.brirotro.cardiacscout.model.HealthData;
import com.brirotro.cardiacscout.view.DragEcgView;
import com.brirotro.sdk.model.Event;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Detail of an uploaded event: ECG, heart rate and time at its centre, portrait and landscape; learn more; share. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HistoryDetailTest {
    private CloudServer cloud;
    private ActivityController<HistoryDetailActivity> detail;

    @After
    public void tearDown() {
        // detail stays null if the test fails before the detail screen is built.
        if (detail != null) detail.pause().stop().destroy();
        cloud.stop();
    }

    /**
     * The array lets the anonymous listener hand its value back to the test; an API error becomes
     * an AssertionError that carries the error's message.
     */
    private static <T> ValueListener<T> into(Object[] box) {
        return new ValueListener<T>() {
            public void onValue(T value) { box[0] = value; }
            public void onError(ApiError error) { throw new AssertionError(error.getErrorMessage()); }
        };
    }

    /** A drag 300 samples left; heart rate and time follow the second at the centre. */
    private static void dragFollowed(View root, long t) {
        DragEcgView ecg = root.findViewById(R.id.viewEcg);
        // The offset is read before the drag so the move can be checked afterwards.
        int before = ecg.scrollOffset;
        long at = SystemClock.uptimeMillis();
        // The drag starts 1 px inside the right edge and moves 150 sample spacings per MOVE;
        // min(i, 2) keeps UP at the second MOVE's x, for 300 samples in all, with events 50 ms
        // apart.
        float x = ecg.getWidth() - 1, y = ecg.getHeight() / 2f, dx = 150 * ecg.pointSpacing;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            ecg.dispatchTouchEvent(MotionEvent.obtain(at, at + 50 * i, actions[i], x - dx * Math.min(i, 2), y, 0));
        }
        // A leftward drag raises scrollOffset, bringing later samples into view.
        assertTrue(ecg.scrollOffset > before);
        // The sample at the view's centre divided by 250 samples per second; for example offset
        // 300 and visibleCount 600 give (300 + 300) / 250 = 2, so the heart rate shows "70" and
        // the time is t + 2000.
        int second = (ecg.scrollOffset + ecg.visibleCount / 2) / 250;
        assertEquals(String.valueOf(60 + 5 * second), ((TextView) root.findViewById(R.id.tvHeart)).getText().toString());
        assertEquals(DateFormatCache.getTimeFormat6(root.getContext()).format(t + 1000L * second),
                ((TextView) root.findViewById(R.id.tvTime)).getText().toString());
    }

    @Test
    public void ecgCentreDrivesHeartRateAndTime() throws Exception {
        cloud = CloudTest.start();
        Context context = RuntimeEnvironment.getApplication();
        CloudTest.emailUser(cloud, "ann@example.com", "abc123");
        SyncDataSource data = SyncDataSource.Factory.getInstance(context);
        Object[] in = {null};
        data.login(null, new Account("ann@example.com", "abc123"), Account.LoginType.Email, into(in));
        CloudTest.await(() -> in[0] != null);
        Account ann = (Account) in[0];
        AccountManager.Companion.getInstance(context).saveAccount(ann);

        // five one-second records of 250 samples, heart rate 60, 65, ... 80
        long t = System.currentTimeMillis() - 3_600_000L;
        ArrayList<HealthData> seconds = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            HealthData d = new HealthData();
            d.setEcg(new float[250]);
            // The sine runs over the global sample index, so every sample differs and the order of
            // the joined records can be checked.
            for (int j = 0; j < 250; j++) d.getEcg()[j] = (float) Math.sin((i * 250 + j) / 10.0);
            d.setHr(60 + 5 * i);
            d.setRecordTime(t + 1000L * i);
            seconds.add(d);
        }
        EventModel e = new EventModel();
        e.setAccountId(ann.getAccountId());
        e.setEventType(Event.EventType.AFib);
        e.setHr(70);
        e.setStartTime(t);
        e.setEndTime(t + 5000);
        e.setRecordTime(t);
        e.setEventData(seconds);
        // The box is cleared so the wait below waits for markEvent's reply and not the earlier
        // login's.
        in[0] = null;
        data.markEvent(null, e, into(in));
        CloudTest.await(() -> in[0] != null);

        // the history list, then a tap on the event
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.recycler_view);
        // row 0 is the header
        CloudTest.await(() -> list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The detail screen is built from the exact intent the list's click started.
        detail = Robolectric.buildActivity(HistoryDetailActivity.class, shadowOf(history).getNextStartedActivity()).setup();
        HistoryDetailActivity screen = detail.get();

        DragEcgView ecg = screen.findViewById(R.id.viewEcg);
        // 1250 = 5 records × 250 samples; a width above zero means layout has run, which the drag
        // needs.
        CloudTest.await(() -> ecg.sampleCount == 1250 && ecg.getWidth() > 0);
        // Sample 757 is record 757 / 250 = 3, at index 757 − 750 = 7, which shows the records are
        // joined in order.
        assertEquals(seconds.get(3).getEcg()[7], ecg.samples.get(757), 0.001f);
        dragFollowed(screen.findViewById(R.id.flHistoryDetail), t);

        // learn more about AFib
        screen.findViewById(R.id.tvLearn).performClick();
        android.content.Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(AppWebSiteActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra(AppWebSiteActivity.Companion.getEXTRA_URL()).endsWith("#atrial-fibrillation"));

        // a star (stored on the server) redraws the event without adding its ECG twice
        screen.findViewById(R.id.ivStar).performClick();
        android.widget.ImageView star = screen.findViewById(R.id.ivStar);
        // The star counts as set once the icon is drawn from the yellow star resource.
        CloudTest.await(() -> shadowOf(star.getDrawable()).getCreatedFromResId() == R.mipmap.ic_star_yellow);
        // Still 1250 after the redraw, so the event's ECG was not appended again.
        assertEquals(1250, ecg.sampleCount);

        // a shared report goes to the chooser and its wait dialog closes
        screen.findViewById(R.id.tvShare).performClick();
        // button1 is the positive button of the share dialog.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // peek leaves the intent in place so getNextStartedActivity can read it on the next line.
        CloudTest.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(android.content.Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivity().getAction());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // landscape: the land fragment takes over with the same ECG
        RuntimeEnvironment.setQualifiers("+land");
        detail.configurationChange();
        CloudTest.await(() -> true);
        // The landscape fragment is looked up by the tag the activity gives it.
        Fragment land = screen.getSupportFragmentManager().findFragmentByTag("HistoryDetailActivity_TAG2");
        assertTrue(land instanceof HistoryDetailLandFragment && land.isVisible());
        CloudTest.await(() -> land.getView().getWidth() > 0);
        assertEquals(1250, ((DragEcgView) land.getView().findViewById(R.id.viewEcg)).sampleCount);
        dragFollowed(land.getView(), t);

        // an unstar the server never gets is reported, and the star stays
        cloud.stop();
        // The toast count is taken first, so only a toast raised by the click counts.
        int toasts = ShadowToast.shownToastCount();
        star.performClick();
        CloudTest.await(() -> ShadowToast.shownToastCount() > toasts);
        // The icon stays on the yellow star, so the failed unstar left the star set.
        assertEquals(R.mipmap.ic_star_yellow, shadowOf(star.getDrawable()).getCreatedFromResId());
    }
}
