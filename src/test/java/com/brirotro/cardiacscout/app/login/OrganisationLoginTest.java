/*
 * Walks the first-run path from the splash screen through the organisation login to the main
 * screen, against a CloudServer started for each test. The intent the splash screen starts builds
 * LoginNewActivity; its privacy dialog is accepted, and that acceptance is recorded in the default
 * shared preferences. The organisation field is then emptied to get a refusal toast, and refilled
 * with a tenant the server knows. A confirmation dialog is accepted, and the test checks the
 * started intent, the saved current account and that the server sees the user signed in.
 */
package com.brirotro.cardiacscout.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.account.AccountManager;
import app.api.CloudTest;

import cloud.CloudServer;

import com.brirotro.cardiacscout.R;
import com.brirotro.cardiacscout.app.MainActivity;
import com.brirotro.cardiacscout.app.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The organisation login the app starts with: privacy agreement, organisation and user, the main screen. */
@RunWith(RobolectricTestRunner.class)
public class OrganisationLoginTest {
    private CloudServer server;
    private LoginNewActivity activity;

    @Before
    public void setUp() throws Exception {
        server = CloudTest.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each form row is a ViewGroup whose child at index 1 is taken as its EditText; the cast fails
     * if a row's layout changes that order.
     */
    private EditText field(int id) {
        return (EditText) ((ViewGroup) activity.findViewById(id)).getChildAt(1);
    }

    @Test
    public void aMemberAgreesSignsInAndReachesTheMainScreen() throws Exception {
        // Registers the tenant typed later, so the server knows Clinic before sign-in.
        server.addTenant("Clinic");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                SplashActivity.Companion.create(RuntimeEnvironment.getApplication())).setup().get();
        activity = Robolectric.buildActivity(LoginNewActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();

        assertTrue(((TextView) activity.getPrivacyDialog().findViewById(R.id.tv_dialog_message)).getText().toString()
                .contains("understand our Terms and Conditions and Privacy Policy."));
        activity.getPrivacyDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(LoginNewActivity.KEY_ACCEPT_PRIVACY_POLICY, false));
        // The organisation field starts out filled with the default organisation name.
        assertEquals("BriroTro", field(R.id.etOrganizationId).getText().toString());

        // An empty organisation is refused with the login_error3 toast.
        field(R.id.etOrganizationId).setText("");
        activity.findViewById(R.id.btnSignIn).performClick();
        assertEquals(activity.getString(R.string.login_error3), ShadowToast.getTextOfLatestToast());

        field(R.id.etOrganizationId).setText("Clinic");
        field(R.id.etUserId).setText("u7");
        activity.findViewById(R.id.btnSignIn).performClick();
        // another organisation than the default one is confirmed first
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sign-in goes through the server, so the test polls for the started main screen; peek
        // leaves the intent in place for the next line to take.
        CloudTest.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("u7", AccountManager.Companion.getCurrentAccount(activity).getUserName());
        assertEquals("Clinic", AccountManager.Companion.getCurrentAccount(activity).getOrganizationName());
        // The server is asked about the session as organisation/user, here Clinic/u7.
        assertTrue(server.isSignedIn("Clinic/u7"));
    }
}
