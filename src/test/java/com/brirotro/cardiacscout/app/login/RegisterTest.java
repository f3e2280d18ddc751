/*
 * Registers new accounts through the app's screens against a CloudServer started for each test:
 * once by e-mail, and once by phone under the zh locale. Each screen reached through next is built
 * from the intent the previous screen started. Its controller is kept in opened so that tearDown
 * can pause, stop and destroy it before the server stops. Both paths pass the terms screen, where
 * both boxes are ticked before Proceed. Each path first has one input refused, checked by its
 * toast, before a valid input leads to the main screen and an account on which the server and
 * AccountManager agree.
 */
package com.brirotro.cardiacscout.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import app.account.AccountManager;
import app.api.CloudTest;
import app.config2.AppConstants;

import cloud.CloudServer;

import com.brirotro.cardiacscout.R;
import com.brirotro.cardiacscout.app.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Registration through the screens: by e-mail (English) and by phone in three steps (Chinese). */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private CloudServer server;
    /**
     * Controllers of the screens built by next, in opening order; tearDown walks them to take each
     * through pause, stop and destroy.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = CloudTest.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppConstants.storagePermissions);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        server.stop();
    }

    /** The screen the given one started, once the cloud has answered; checked for its type. */
    private static Intent started(Activity from, Class<?> type) throws Exception {
        // Polls until the screen has started another, which happens only after the cloud answers;
        // getNextStartedActivity then consumes the intent, so a second call would see the next
        // one.
        CloudTest.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // setup takes the new screen through create, start and resume, with the started intent as
        // its launch intent.
        ActivityController<T> controller = Robolectric.buildActivity(type, started(from, type)).setup();
        opened.add(controller);
        return controller.get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Both the terms and the privacy boxes are clicked before Proceed; the returned terms screen
     * is the one that then starts the next step.
     */
    private TermsConditionsActivity acceptTerms(Activity from) throws Exception {
        TermsConditionsActivity terms = next(from, TermsConditionsActivity.class);
        terms.findViewById(R.id.cbTerms).performClick();
        terms.findViewById(R.id.cbPrivacy).performClick();
        terms.findViewById(R.id.btnProceed).performClick();
        return terms;
    }

    @Test
    public void registerByEmail() throws Exception {
        LoginActivity login = SignInTest.openLogin();
        login.findViewById(R.id.btnCreateAccount).performClick();
        // Create Account on the login screen opens the terms screen, and accepting there opens the
        // e-mail form.
        CreateAccountActivity create = next(acceptTerms(login), CreateAccountActivity.class);

        type(create, R.id.etEmail, "ann@example.com");
        // abcdef is refused with error_legal_password, while abc123 below is accepted.
        type(create, R.id.etPassword, "abcdef");
        type(create, R.id.etRePassword, "abcdef");
        create.findViewById(R.id.btnSignUp).performClick();
        assertEquals(create.getString(R.string.error_legal_password), ShadowToast.getTextOfLatestToast());

        type(create, R.id.etPassword, "abc123");
        type(create, R.id.etRePassword, "abc123");
        create.findViewById(R.id.btnSignUp).performClick();
        started(create, MainActivity.class);
        // The app's current account must carry the accountId the server gave the new user.
        assertEquals(server.findUser("ann@example.com").get("accountId").getAsString(),
                AccountManager.Companion.getCurrentAccount(create).getAccountId());
    }

    @Test
    @Config(qualifiers = "zh")
    public void registerByPhoneInThreeSteps() throws Exception {
        SignInActivity signIn = SignInTest.next(SignInTest.openLogin(), R.id.btnSignIn, SignInActivity.class);
        // The number typed on the sign-in screen is carried over into the phone registration form,
        // as the assert below checks.
        type(signIn, R.id.etAccount, "13800000002");
        signIn.findViewById(R.id.tvRegister).performClick();
        CreateAccountByPhoneActivity phone = next(acceptTerms(signIn), CreateAccountByPhoneActivity.class);
        assertEquals("13800000002", ((EditText) phone.findViewById(R.id.etPhone)).getText().toString());

        phone.findViewById(R.id.tvSendSms).performClick();
        // The Send SMS button turning disabled shows the request was handled; the code is then
        // read from the server's record of SMS sent to that number.
        CloudTest.await(() -> !phone.findViewById(R.id.tvSendSms).isEnabled());
        type(phone, R.id.etSms, server.lastSms("13800000002"));
        phone.findViewById(R.id.btnNext).performClick();

        CreateAccountPasswordActivity password = next(phone, CreateAccountPasswordActivity.class);
        type(password, R.id.etPassword, "abc123");
        // Mismatched passwords, abc123 and abc124, are refused with the error_2_match toast before
        // the matching pair is sent.
        type(password, R.id.etRePassword, "abc124");
        password.findViewById(R.id.btnSignUp).performClick();
        assertEquals(password.getString(R.string.error_2_match), ShadowToast.getTextOfLatestToast());

        type(password, R.id.etRePassword, "abc123");
        password.findViewById(R.id.btnSignUp).performClick();
        started(password, MainActivity.class);
        assertNotNull(server.findUser("13800000002"));
        assertEquals("13800000002", AccountManager.Companion.getCurrentAccount(password).getPhone());
    }
}
