/*
 * Checks the history filter switches. It first reads their default states, flips two of them, and
 * destroys the activity. It then reads the default SharedPreferences directly and builds a fresh
 * activity to confirm the saved states are used. @Config runs the test with a plain Application in
 * place of the app's own.
 */
package com.brirotro.cardiacscout.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import com.brirotro.cardiacscout.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** History filters: defaults (AFib and pause on, starred off), switch labels, saved on leaving. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FilterActivityTest {

    @Test
    public void filtersDefaultThenSavedOnLeaving() {
        ActivityController<FilterActivity> c = Robolectric.buildActivity(FilterActivity.class).setup();
        FilterActivity a = c.get();
        CompoundButton afib = a.findViewById(R.id.sAtrialFibrillation);
        CompoundButton starred = a.findViewById(R.id.sStarred);
        CompoundButton pause = a.findViewById(R.id.sPause);
        assertTrue(afib.isChecked());
        assertFalse(starred.isChecked());
        assertTrue(pause.isChecked());

        starred.setChecked(true);
        pause.setChecked(false);
        // Each switch's label follows its checked state, showing the on or off string.
        assertEquals(a.getString(R.string.on), starred.getText().toString());
        assertEquals(a.getString(R.string.off), pause.getText().toString());
        // The values are only read back after destroy, since the test expects them to be saved on
        // leaving the screen.
        c.pause().stop().destroy();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
        assertTrue(sp.getBoolean(FilterActivity.STARRED_KEY, false));
        assertFalse(sp.getBoolean(FilterActivity.PAUSE_KEY, true));
        // The AFib key is expected to be stored as true even though that switch was never changed.
        assertTrue(sp.getBoolean(FilterActivity.AIFIB_KEY, false));

        // A fresh activity must show the saved states, not the defaults.
        FilterActivity again = Robolectric.buildActivity(FilterActivity.class).setup().get();
        assertTrue(((CompoundButton) again.findViewById(R.id.sStarred)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.sPause)).isChecked());
    }
}
