/*
 * Each test builds SplashActivity with an intent, checks that it finishes at once, and reads the
 * next activity it started. Without a current account it goes to the login screen, passing on any
 * deep-link query parameters as extras. With a stored account it goes to MainActivity. setUp
 * clears AccountManager's static current account by reflection, so an account saved by an earlier
 * test cannot change the route.
 */
package com.brirotro.cardiacscout.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.account.AccountManager;
import app.database.AppDatabase;

import com.brirotro.cardiacscout.app.login.LoginNewActivity;
import com.brirotro.cardiacscout.model.Account;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the launcher intent routes to the login screen or the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The field is static, so set(null, null) clears it without an instance.
        Field field = AccountManager.class.getDeclaredField("currentAccount");
        field.setAccessible(true);
        field.set(null, null);
        context = RuntimeEnvironment.getApplication();
    }

    private Intent start(Intent intent) {
        // setup() runs create through resume, so the routing has already happened when get()
        // returns.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void withoutAnAccountTheLoginScreenOpens() {
        Intent next = start(SplashActivity.Companion.create(context));
        assertEquals(LoginNewActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aDeepLinkHandsItsParametersToTheLoginScreen() {
        Intent intent = SplashActivity.Companion.create(context);
        // The query values go to the login extras: Expiration is read back as a long and NeedPair
        // as a boolean.
        intent.setData(Uri.parse("https://link.example/open?Organization=Acme&User=u1&Expiration=99&NeedPair=true"));
        Intent next = start(intent);
        assertEquals("Acme", next.getStringExtra(LoginNewActivity.EXTRA_ORGANIZATION_ID));
        assertEquals("u1", next.getStringExtra(LoginNewActivity.EXTRA_USER_ID));
        // The default of 0 keeps a missing extra from passing as 99.
        assertEquals(99L, next.getLongExtra(LoginNewActivity.EXTRA_EXPIRATION, 0));
        assertTrue(next.getBooleanExtra(LoginNewActivity.EXTRA_NEED_PAIR, false));
    }

    @Test
    public void aStoredAccountGoesToTheMainScreen() throws Exception {
        Account account = new Account("ann@example.com", "secret");
        account.setAccountId("acc-1");
        // The account is written both to the database's cached DAO and to AccountManager as the
        // current account before the splash screen starts.
        AppDatabase.Companion.getInstance(context).getCachedDao(Account.class).createOrUpdate(account);
        AccountManager.Companion.getInstance(context).saveAccount(account);
        Intent next = start(SplashActivity.Companion.create(context));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
