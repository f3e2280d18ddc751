/*
 * Robolectric tests of the profile screen, which shows an account's names, gender, birthday,
 * height and weight, uses imperial units by default and metric ones under the "zh" locale, and
 * edits values through picker dialogs. Most tests store a local organisation account through
 * AccountManager and then build ProfileActivity, so the account must be stored before setup reads
 * it. The dialog helpers act on the most recently shown dialog: a row click opens one, turn moves
 * one of its wheels, done confirms it, and wheel reads the position a wheel opened at. The cloud
 * test walks in from the dashboard and settings hub against a local CloudServer, saves the edited
 * profile and then reloads it.
 */
package com.brirotro.cardiacscout.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.account.AccountManager;
import app.api.CloudTest;
import app.device.DeviceTestHost;
import cloud.CloudServer;
import com.brirotro.cardiacscout.R;
import com.brirotro.cardiacscout.app.MainActivity;
import com.brirotro.cardiacscout.device.server.TransmissionServer;
import com.brirotro.cardiacscout.presenter.MainPresenter;
import com.brirotro.cardiacscout.model.Account;

import java.text.DateFormat;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ProfileScreenTest {

    /**
     * The defaults convert to whole imperial values: 177.8 cm is exactly 70 in, and 70 kg is about
     * 154.3 lb, shown as 154.
     */
    private static ProfileActivity open() {
        return open(177.8f, 70f);
    }

    /**
     * Height is given in centimetres and weight in kilograms, the units every conversion in these
     * tests is worked from.
     */
    private static ProfileActivity open(float height, float weight) {
        Account account = new Account();
        account.setAccountId("u1");
        account.setUserName("ann@example.com");
        account.setFirstName("Ann");
        account.setLastName("Lee");
        account.setGender(Account.Companion.getGENDER_FEMALE());
        account.setDob(0L);
        account.setHeight(height);
        account.setWeight(weight);
        // an organisation account is shown from the local copy, without a server fetch
        account.setLoginType(Account.LoginType.Orgranization);
        // Stored before the activity is built because setup() runs onCreate, which reads the
        // account to fill the form.
        AccountManager.Companion.getInstance(RuntimeEnvironment.getApplication()).updateAccount(account);
        return Robolectric.buildActivity(ProfileActivity.class).setup().get();
    }

    @Test
    public void imperialProfileIsShownAndNamesAreChecked() {
        ProfileActivity activity = open();
        EditText first = activity.findViewById(R.id.etFirstName);
        assertEquals("Ann", first.getText().toString());
        assertEquals("Lee", ((EditText) activity.findViewById(R.id.etFamilyName)).getText().toString());
        assertTrue(((RadioButton) activity.findViewById(R.id.rbFemale)).isChecked());
        // 177.8 cm = 70 in, 70 kg = 154 lb
        assertEquals("5 ft 10 in", ((TextView) activity.findViewById(R.id.tvHeight)).getText().toString());
        assertEquals("154 lbs", ((TextView) activity.findViewById(R.id.tvWeight)).getText().toString());
        // an existing profile shows Save once something changes
        assertEquals(View.GONE, activity.findViewById(R.id.btSave).getVisibility());

        // Clearing the field counts as an edit, so Save appears.
        first.setText("");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btSave).getVisibility());
        activity.findViewById(R.id.btSave).performClick();
        // Saving with an empty first name puts the warning on that field instead of saving.
        assertEquals(activity.getString(R.string.enter_first_name_warning), first.getError().toString());

        first.setText("Ann");
        ((EditText) activity.findViewById(R.id.etFamilyName)).setText("");
        activity.findViewById(R.id.btSave).performClick();
        // By this save the first-name error is gone, and only the family-name field carries one.
        assertEquals(null, first.getError());
        assertEquals(activity.getString(R.string.enter_last_name_warning),
                ((EditText) activity.findViewById(R.id.etFamilyName)).getError().toString());
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseLanguageUsesTheMetricProfile() {
        ProfileActivity activity = open();
        // In metric the height is a rounded whole number: 177.8 cm shows as 178.
        assertEquals("178 cm", ((TextView) activity.findViewById(R.id.tvHeight)).getText().toString());
        assertEquals("70 kg", ((TextView) activity.findViewById(R.id.tvWeight)).getText().toString());
        // the family name comes first
        assertEquals("Lee", ((EditText) activity.findViewById(R.id.etFirstName)).getText().toString());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * NumberPicker.setValue does not notify the listener, so the listener is called directly with
     * the old and new positions, as a user scroll would call it, and the wheel is then moved to
     * match.
     */
    private static void turn(int id, int value) {
        NumberPicker picker = ShadowDialog.getLatestDialog().findViewById(id);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, picker.getValue(), value);
        picker.setValue(value);
    }

    /**
     * button1 is the dialog's positive button; idling the main looper runs the work the click
     * posted, so the screen is updated before the next assertion.
     */
    private static void done() {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The position a row's wheel opens at. */
    private static int wheel(Activity activity, int row, int id) {
        activity.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        int value = ((NumberPicker) dialog.findViewById(id)).getValue();
        // Dismissed so that the next call finds its own dialog as the latest one.
        dialog.dismiss();
        return value;
    }

    /**
     * Builds the profile screen from the intent the previous screen started, then waits until the
     * latest dialog is no longer showing, so the values fetched from the cloud are on screen.
     */
    private static ProfileActivity fetched(Activity from) throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        CloudTest.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        return profile;
    }

    @Test
    public void profileEditedWithThePickersIsSavedToTheCloudAndShownAgain() throws Exception {
        CloudServer server = CloudTest.start();
        Application app = RuntimeEnvironment.getApplication();
        DeviceTestHost.reset();
        Account ann = CloudTest.emailSignedIn(server, app, "ann@example.com", "abc123");
        ServiceController<TransmissionServer> service = DeviceTestHost.startService(app);
        // Stays null until it is built, so the finally block tears down a dashboard only if one
        // exists.
        ActivityController<MainActivity> dashboard = null;
        try {
            // from the dashboard, with the device service bound as the app binds it: account changes reach it
            dashboard = Robolectric.buildActivity(MainActivity.class, MainPresenter.Companion.newIntent(app)).setup();
            // The settings row lives in the view of the first dashboard fragment.
            dashboard.get().getMFragments()[0].getView().findViewById(R.id.tvSetting).performClick();
            SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class,
                    shadowOf(dashboard.get()).getNextStartedActivity()).setup().get();
            hub.findViewById(R.id.tvProfile).performClick();
            ProfileActivity profile = fetched(hub);
            ((EditText) profile.findViewById(R.id.etFirstName)).setText("Ann");
            ((EditText) profile.findViewById(R.id.etFamilyName)).setText("Lee");
            profile.findViewById(R.id.rbFemale).performClick();
            profile.findViewById(R.id.btSave).performClick();
            // The birthday is still missing, so saving is refused with an error on the birthday
            // row.
            assertEquals(profile.getString(R.string.enter_text_birthday_empty),
                    ((TextView) profile.findViewById(R.id.tvBirthday)).getError().toString());
            // Calendar months are zero-based, so the date set below is 17 May 1990.
            profile.findViewById(R.id.tvBirthday).performClick();
            ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1990, 4, 17);
            done();
            profile.findViewById(R.id.tvHeight).performClick();
            // The feet wheel starts at 3 ft, so position 1 is 4 ft; the inch wheel's position is
            // the inch count, here 8.
            turn(R.id.npFeet, 1);
            turn(R.id.npInch, 8);
            done();
            profile.findViewById(R.id.tvWeight).performClick();
            // The weight wheel starts at 77 lb, so position 80 is 157 lb.
            turn(R.id.number_picker, 157 - 77);
            done();
            profile.findViewById(R.id.btSave).performClick();
            // The save against the server completes asynchronously, and the success toast marks
            // its end.
            CloudTest.await(() -> profile.getString(R.string.save_success).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("Lee", server.findUser("ann@example.com").get("lastName").getAsString());
            // shown again from the cloud, the local copy being the bare account
            AccountManager.Companion.getInstance(app).saveAccount(ann);
            hub.findViewById(R.id.tvProfile).performClick();
            ProfileActivity again = fetched(hub);
            assertEquals("Ann", text(again, R.id.etFirstName));
            assertTrue(((RadioButton) again.findViewById(R.id.rbFemale)).isChecked());
            // The expected date is formatted with the default locale's date format, as the screen
            // shows it.
            assertEquals(DateFormat.getDateInstance().format(new GregorianCalendar(1990, 4, 17).getTime()),
                    text(again, R.id.tvBirthday));
            // The values come back from the cloud and show as the same feet, inches and pounds
            // that were picked.
            assertEquals("4 ft 8 in", text(again, R.id.tvHeight));
            assertEquals("157 lbs", text(again, R.id.tvWeight));
            // The wheels reopen where they were set: the inch wheel at 8 and the weight wheel at
            // 157 − 77 = 80.
            assertEquals(8, wheel(again, R.id.tvHeight, R.id.npInch));
            assertEquals(157 - 77, wheel(again, R.id.tvWeight, R.id.number_picker));
        } finally {
            // Torn down in the reverse order of starting: dashboard, then device service, then
            // cloud server.
            if (dashboard != null) {
                dashboard.pause().stop().destroy();
            }
            service.destroy();
            server.stop();
        }
    }

    @Test
    public void conversionsAtTheEndsOfTheWheels() {
        // imperial wheels run 3'0" to 7'11" and 77 to 397 lb; off them a wheel opens at its first entry
        ProfileActivity low = open(90f, 30f);
        assertEquals(0, wheel(low, R.id.tvHeight, R.id.npFeet));
        assertEquals(0, wheel(low, R.id.tvWeight, R.id.number_picker));
        // 241.3 cm is exactly 95 in, 7'11", and 180 kg is about 396.8 lb, shown as 397; the feet
        // wheel then sits at 7 − 3 = 4, the inch wheel at 11 and the weight wheel at 397 − 77 =
        // 320.
        ProfileActivity top = open(241.3f, 180f);
        assertEquals("7 ft 11 in", text(top, R.id.tvHeight));
        assertEquals("397 lbs", text(top, R.id.tvWeight));
        assertEquals(4, wheel(top, R.id.tvHeight, R.id.npFeet));
        assertEquals(11, wheel(top, R.id.tvHeight, R.id.npInch));
        assertEquals(320, wheel(top, R.id.tvWeight, R.id.number_picker));
        // 244 cm is about 96.1 in, 8'0", and 181 kg is about 399 lb, both past the top ends, so
        // both wheels open at 0.
        ProfileActivity high = open(244f, 181f);
        assertEquals(0, wheel(high, R.id.tvHeight, R.id.npFeet));
        assertEquals(0, wheel(high, R.id.tvWeight, R.id.number_picker));

        // metric wheels run 91 to 242 cm and 35 to 179 kg, whole numbers rounded
        RuntimeEnvironment.setQualifiers("zh");
        // Metric from here on, and opened after the switch so the screen picks it up: 242.4 cm
        // rounds to 242, the top of the height wheel at 242 − 91 = 151, while 34.4 kg rounds to
        // 34, under 35, so the weight wheel opens at 0 and the text still shows 34 kg.
        ProfileActivity metric = open(242.4f, 34.4f);
        assertEquals("242 cm", text(metric, R.id.tvHeight));
        assertEquals("34 kg", text(metric, R.id.tvWeight));
        assertEquals(242 - 91, wheel(metric, R.id.tvHeight, R.id.number_picker));
        assertEquals(0, wheel(metric, R.id.tvWeight, R.id.number_picker));
        // 242.6 cm rounds to 243 and 179.6 kg to 180, each one past its wheel's top, so both open
        // at 0.
        ProfileActivity over = open(242.6f, 179.6f);
        assertEquals(0, wheel(over, R.id.tvHeight, R.id.number_picker));
        assertEquals(0, wheel(over, R.id.tvWeight, R.id.number_picker));
    }
}
