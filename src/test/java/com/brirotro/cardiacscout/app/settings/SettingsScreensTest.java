/*
 * Robolectric tests of the settings hub and its notification screen. Each hub row is clicked and
 * the activity it starts is read back from the shadow, the notification switches are checked
 * against the default shared preferences, and the battery row is driven both through its
 * confirmation dialog and, once the app is exempt, without it.
 */
package com.brirotro.cardiacscout.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.preference.PreferenceManager;
import android.widget.Switch;


import com.brirotro.cardiacscout.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Returns the class name of the next started activity, or null when none was started; each
     * call takes that intent off the shadow's queue, so every click is checked right after it.
     */
    private static String next(SettingsActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void hubOpensItsRows() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.findViewById(R.id.tvProfile).performClick();
        assertEquals(ProfileActivity.class.getName(), next(activity));
        activity.findViewById(R.id.tvAbout).performClick();
        assertEquals(AboutActivity.class.getName(), next(activity));
        activity.findViewById(R.id.tvNotification).performClick();
        assertEquals(NotificationActivity.class.getName(), next(activity));
        activity.findViewById(R.id.tvFilter).performClick();
        assertEquals(FilterActivity.class.getName(), next(activity));
        // no patch connected: the firmware row offers pairing instead
        activity.findViewById(R.id.tvFirmware).performClick();
        // Null means the click started no activity; a dialog is shown instead.
        assertNull(next(activity));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void notificationSwitchesAreStored() {
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        Switch mute = activity.findViewById(R.id.sMute);
        Switch lowBattery = activity.findViewById(R.id.sLowBattery);
        // With nothing stored, mute starts off and low battery on, and each label reflects its
        // switch's state.
        assertFalse(mute.isChecked());
        assertEquals(activity.getString(R.string.off), mute.getText().toString());
        assertTrue(lowBattery.isChecked());
        assertEquals(activity.getString(R.string.on), lowBattery.getText().toString());

        // Toggling stores the value at once, with no save step, and updates the switch label.
        mute.setChecked(true);
        lowBattery.setChecked(false);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The defaults passed to getBoolean are the opposite of the expected values, so a missing
        // key fails the assertion.
        assertTrue(preferences.getBoolean(NotificationActivity.MUTE_KEY, false));
        assertFalse(preferences.getBoolean(NotificationActivity.LOW_BATTERY_KEY, true));
        assertEquals(activity.getString(R.string.off), lowBattery.getText().toString());

        // shown again as saved
        NotificationActivity again = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        assertTrue(((Switch) again.findViewById(R.id.sMute)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.sLowBattery)).isChecked());
    }

    @Test
    public void batteryRowOpensTheListAfterAskingUnlessExempt() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.findViewById(R.id.tvBackground).performClick();
        // Without an exemption the click first asks in a dialog; confirming with the positive
        // button and idling the looper leads to the battery-optimisation settings list.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Once the app is exempt, the same click opens the list directly, with no dialog to
        // confirm.
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        activity.findViewById(R.id.tvBackground).performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
