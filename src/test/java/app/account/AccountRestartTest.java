/*
 * Checks that a signed-in account survives a simulated process restart and that logout removes it
 * for good. restart clears AccountManager's cached account, token and instance and AppDatabase's
 * instance, so after it only what was stored remains, which is how each test tells stored state
 * from memory.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.content.Context;

import app.database.AppDatabase;

import com.brirotro.cardiacscout.model.Account;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The signed-in account is kept in the database and found again after the app restarts. */
@RunWith(RobolectricTestRunner.class)
public class AccountRestartTest {
    private Context context;

    /** What a new process starts with: no cached account, no open database. */
    private static void restart() throws Exception {
        for (String[] f : new String[][]{{"app.account.AccountManager", "currentAccount"},
                {"app.account.AccountManager", "token"}, {"app.account.AccountManager", "instance"},
                {"app.database.AppDatabase", "instance"}}) {
            // Each static field is set to null through reflection; a renamed field makes
            // getDeclaredField throw NoSuchFieldException and fails both tests.
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Runs before each test so no singleton from an earlier test leaks into this one.
        restart();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void signedInAccountIsReadBackAfterARestart() throws Exception {
        Account account = new Account("ann@example.com", "secret");
        account.setAccountId("acc-7");
        account.setFirstName("Ann");
        account.setHeight(170.5f);
        // a sign-in stores the row (the repository's getAccount) and remembers the id
        AppDatabase.Companion.getInstance(context).getCachedDao(Account.class).createOrUpdate(account);
        AccountManager.Companion.getInstance(context).saveAccount(account);

        restart();
        Account back = AccountManager.Companion.getCurrentAccount(context);
        // A different object shows the account came from storage, not from the cache restart
        // cleared.
        assertNotSame(account, back);
        assertEquals("Ann", back.getFirstName());
        assertEquals(170.5f, back.getHeight(), 0f);
        // The test never sets a login type; the account read back must still report Email.
        assertEquals(Account.LoginType.Email, back.getLoginType());

        AccountManager.Companion.getInstance(context).logout();
        // A second restart makes the null come from storage, showing logout removed the stored
        // sign-in and not only the cache.
        restart();
        assertNull(AccountManager.Companion.getCurrentAccount(context));
    }

    @Test
    public void logoutRightAfterARestartForgetsTheStoredSignIn() throws Exception {
        Account account = new Account("ann@example.com", "secret");
        account.setAccountId("acc-8");
        AppDatabase.Companion.getInstance(context).getCachedDao(Account.class).createOrUpdate(account);
        AccountManager.Companion.getInstance(context).saveAccount(account);
        AccountManager.Companion.saveToken(context, "token-8");

        // a reply that ends the session can come before anything has read the account back
        restart();
        // logout runs on a freshly built AccountManager that has not yet loaded the account, and
        // must still clear both the token and the stored account.
        AccountManager.Companion.getInstance(context).logout();
        restart();
        assertNull(AccountManager.Companion.getToken(context));
        assertNull(AccountManager.Companion.getCurrentAccount(context));
    }
}
