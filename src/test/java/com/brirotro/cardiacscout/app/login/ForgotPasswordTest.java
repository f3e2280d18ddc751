/*
 * Exercises the forgot-password screen against a CloudServer that is started for each test and
 * stopped afterwards. The screen is reached from the login screen through the sign-in screen with
 * SignInTest.next, and text is typed into its fields. Outcomes are checked on the server side,
 * through the mails and SMS it recorded and a direct sign-in post, and on the screen, through the
 * latest toast or alert dialog. The e-mail case checks that an unknown address gets no mail. The
 * phone case runs under the zh locale and checks that a wrong code is refused before the right one
 * works.
 */
package com.brirotro.cardiacscout.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import app.api.CloudTest;

import cloud.CloudServer;

import com.brirotro.cardiacscout.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Forgot password: a reset mail (English) and a reset by SMS code (Chinese), on the screen against the cloud. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
    private CloudServer server;
    private ForgotPasswordActivity activity;

    @Before
    public void setUp() throws Exception {
        server = CloudTest.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * True once the most recent AlertDialog exists and is showing, which the tests take as the
     * reset success dialog.
     */
    private static boolean successShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing();
    }

    @Test
    public void resetMailIsSentForAKnownAddressOnly() throws Exception {
        CloudTest.emailUser(server, "ann@example.com", "abc123");
        activity = SignInTest.next(SignInTest.next(SignInTest.openLogin(), R.id.btnSignIn, SignInActivity.class),
                R.id.tvForgotPassword, ForgotPasswordActivity.class);

        // An address with no account: the app answers with a toast, and the server's mailbox for
        // that address must stay empty.
        type(R.id.etEmail, "nobody@example.com");
        activity.findViewById(R.id.btnSend).performClick();
        CloudTest.await(() -> ShadowToast.getLatestToast() != null);
        assertTrue(server.mails("nobody@example.com").isEmpty());

        type(R.id.etEmail, "ann@example.com");
        activity.findViewById(R.id.btnSend).performClick();
        // The known address must get exactly one mail and the success dialog; both are polled
        // together because the mail is sent through the server.
        CloudTest.await(() -> server.mails("ann@example.com").size() == 1 && successShown());
    }

    @Test
    @Config(qualifiers = "zh")
    public void phoneResetNeedsTheCodeSentBySms() throws Exception {
        CloudTest.phoneUser(server, "13800000001", "abc123");
        // The registration SMS is kept so that the next wait can tell a newly sent code from it.
        String registerCode = server.lastSms("13800000001");
        activity = SignInTest.next(SignInTest.next(SignInTest.openLogin(), R.id.btnSignIn, SignInActivity.class),
                R.id.tvForgotPasswordPhone, ForgotPasswordActivity.class);

        type(R.id.etPhone, "13800000001");
        activity.findViewById(R.id.tvSendSms).performClick();
        CloudTest.await(() -> server.lastSms("13800000001") != registerCode);
        String code = server.lastSms("13800000001");
        // The Send SMS button turning disabled is taken as the app having handled the send.
        CloudTest.await(() -> !activity.findViewById(R.id.tvSendSms).isEnabled());

        // A code that surely differs from the one sent: if the sent code is 000000 the test types
        // 111111, otherwise it types 000000.
        type(R.id.etSms, code.equals("000000") ? "111111" : "000000");
        type(R.id.etPassword, "new456");
        type(R.id.etRePassword, "new456");
        activity.findViewById(R.id.btnSend).performClick();
        CloudTest.await(() -> ShadowToast.getLatestToast() != null);
        // The wrong code must leave the password unchanged, so signing in with the new password
        // returns code 100010 rather than 200.
        assertEquals(100010, CloudTest.post(server, "api/signin/mobile_login_by_password",
                "{\"mobile\":\"13800000001\",\"password\":\"new456\"}").get("code").getAsInt());

        type(R.id.etSms, code);
        activity.findViewById(R.id.btnSend).performClick();
        // the success dialog, and the new password signs in
        CloudTest.await(() -> successShown() && CloudTest.post(server, "api/signin/mobile_login_by_password",
                "{\"mobile\":\"13800000001\",\"password\":\"new456\"}").get("code").getAsInt() == 200);
    }
}
