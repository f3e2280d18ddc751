/*
 * Tests e-mail and phone sign-in on the sign-in screen, and sign-out from the main screen's
 * drawer, against a CloudServer started fresh for each test. setUp reaches the sign-in screen by
 * the same path as the app: the organisation login, then the e-mail-or-phone link. The static
 * openLogin and next helpers are shared with the other login tests. A sign-in counts only when the
 * main screen is started and the stored token gets status 200 from a protected server call; after
 * sign-out that call must return 401. Refused input is checked by the toast a tap leaves behind.
 */
package com.brirotro.cardiacscout.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import app.account.AccountManager;
import app.api.CloudTest;
import app.config2.AppConstants;
import app.device.DeviceTestHost;

import cloud.CloudServer;

import com.brirotro.cardiacscout.R;
import com.brirotro.cardiacscout.app.MainActivity;
import com.brirotro.cardiacscout.device.server.TransmissionServer;
import com.brirotro.cardiacscout.model.Account;
import com.brirotro.cardiacscout.presenter.MainPresenter;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in by e-mail (English) and by phone (Chinese) on the sign-in screen, against the cloud. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private CloudServer server;
    private SignInActivity activity;

    @Before
    public void setUp() throws Exception {
        server = CloudTest.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppConstants.storagePermissions);
        activity = next(openLogin(), R.id.btnSignIn, SignInActivity.class);
    }

    /** The screen that a tap on the given view of a screen opens. */
    static <T extends Activity> T next(Activity from, int id, Class<T> type) {
        // The intent is read right after the click with no waiting, so this helper only suits taps
        // that start their screen at once, without a cloud round trip.
        from.findViewById(id).performClick();
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** The e-mail and phone login, as the app opens it: the link under the organisation login. */
    static LoginActivity openLogin() {
        return next(Robolectric.setupActivity(LoginNewActivity.class), R.id.tvEmailOrPhone, LoginActivity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Types account and password, taps Sign In; the toast shown for input the presenter refuses. */
    private String signIn(String account, String password) {
        // Clearing toasts first means a null result says this tap showed no toast, rather than
        // returning one left by an earlier call.
        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.etAccount)).setText(account);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        activity.findViewById(R.id.btnSignIn).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private Account signedIn() throws Exception {
        // Waits for the main screen to start, then consumes that intent and checks its class.
        CloudTest.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Account account = AccountManager.Companion.getCurrentAccount(activity);
        // the token the app keeps opens the account on the server
        assertEquals(200, status(AccountManager.Companion.getToken(activity)));
        return account;
    }

    private int status(String token) throws Exception {
        // The request carries the token as the Authorization header, and only the HTTP status is
        // read, as the test of whether the server accepts that token.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/event/all_tags").openConnection();
        c.setRequestProperty("Authorization", token);
        return c.getResponseCode();
    }

    @Test
    public void emailSignIn() throws Exception {
        CloudTest.emailUser(server, "ann@example.com", "abc123");
        // Three refusals in order, each a separate tap with fresh toasts: an empty account, an
        // incomplete address, and an empty password.
        assertEquals(activity.getString(R.string.error_empty_account), signIn("", "abc123"));
        assertEquals(activity.getString(R.string.error_legal_account), signIn("ann@example", "abc123"));
        assertEquals(activity.getString(R.string.error_empty_password), signIn("ann@example.com", ""));
        signIn("ann@example.com", "abc123");
        assertEquals("ann@example.com", signedIn().getEmail());
    }

    @Test
    public void signOutFromTheDrawerEndsTheSessionAndReturnsToLogin() throws Exception {
        CloudTest.emailUser(server, "ann@example.com", "abc123");
        signIn("ann@example.com", "abc123");
        signedIn();
        // The token is read before signing out, since the server check below still needs it after
        // the account is cleared.
        String token = AccountManager.Companion.getToken(activity);
        DeviceTestHost.reset();
        // MainActivity is built with a reset DeviceTestHost and the transmission service running;
        // both are torn down in finally, so a failed assertion does not leave them running.
        ServiceController<TransmissionServer> service = DeviceTestHost.startService(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                MainPresenter.Companion.newIntent(activity)).setup();
        try {
            main.get().findViewById(R.id.tvSignOut).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // the app's session ends on the server too
            CloudTest.await(() -> shadowOf(main.get()).peekNextStartedActivity() != null && status(token) == 401);
            assertEquals(LoginNewActivity.class.getName(),
                    shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
            // After sign-out no current account is stored.
            assertNull(AccountManager.Companion.getCurrentAccount(activity));
        } finally {
            main.pause().stop().destroy();
            service.destroy();
        }
    }

    @Test
    @Config(qualifiers = "zh")
    public void phoneSignIn() throws Exception {
        CloudTest.phoneUser(server, "13800000001", "abc123");
        // Ten digits, one fewer than the registered number, are refused as an illegal account.
        assertEquals(activity.getString(R.string.error_legal_account), signIn("1380000000", "abc123"));
        signIn("13800000001", "abc123");
        assertEquals("13800000001", signedIn().getPhone());
    }
}
