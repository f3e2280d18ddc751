package com.brirotro.cardiacscout.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.account.AccountManager;
import com.brirotro.cardiacscout.R;
import com.brirotro.cardiacscout.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ProfileScreenTest {

    private static ProfileActivity open() {
        Account account = new Account();
        account.setAccountId("u1");
        account.setUserName("ann@example.com");
        account.setFirstName("Ann");
        account.setLastName("Lee");
        account.setGender(Account.Companion.getGENDER_FEMALE());
        account.setDob(0L);
        account.setHeight(177.8f);
        account.setWeight(70f);
        // an organisation account is shown from the local copy, without a server fetch
        account.setLoginType(Account.LoginType.Orgranization);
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

        first.setText("");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btSave).getVisibility());
        activity.findViewById(R.id.btSave).performClick();
        assertEquals(activity.getString(R.string.enter_first_name_warning), first.getError().toString());

        first.setText("Ann");
        ((EditText) activity.findViewById(R.id.etFamilyName)).setText("");
        activity.findViewById(R.id.btSave).performClick();
        assertEquals(null, first.getError());
        assertEquals(activity.getString(R.string.enter_last_name_warning),
                ((EditText) activity.findViewById(R.id.etFamilyName)).getError().toString());
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseLanguageUsesTheMetricProfile() {
        ProfileActivity activity = open();
        assertEquals("178 cm", ((TextView) activity.findViewById(R.id.tvHeight)).getText().toString());
        assertEquals("70 kg", ((TextView) activity.findViewById(R.id.tvWeight)).getText().toString());
        // the family name comes first
        assertEquals("Lee", ((EditText) activity.findViewById(R.id.etFirstName)).getText().toString());
    }
}
