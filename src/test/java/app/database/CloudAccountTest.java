/*
 * Drives the data source's account calls against a local CloudServer, started for each test and
 * stopped after it, and checks both the callback results and the server's own records. Each call
 * reports into a Got collector, and done() polls until that collector has received a value, a list
 * or an error, so every assertion runs after the asynchronous call has finished. Sign-in state is
 * checked three ways: the server's session table, the saved token probed with a raw HTTP request,
 * and the account row the app caches in its database.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import app.account.AccountManager;
import app.api.CloudTest;
import app.database.OfflineDataTest.Got;

import cloud.CloudServer;

import com.brirotro.cardiacscout.model.Account;
import com.brirotro.cardiacscout.model.TagModel;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account calls the login screens make, through the data source against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {
    private CloudServer server;
    private Context context;
    private SyncDataSource data;

    @Before
    public void setUp() throws Exception {
        // The server is started before the data source is obtained, and stopped in tearDown so no
        // test sees another test's users or sessions.
        server = CloudTest.start();
        context = RuntimeEnvironment.getApplication();
        data = SyncDataSource.Factory.getInstance(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Blocks through CloudTest.await until any of the collector's callbacks sets its volatile done
     * flag, then returns the collector so callers can chain .list or .error.
     */
    private static <T> Got<T> done(Got<T> got) throws Exception {
        CloudTest.await(() -> got.done);
        return got;
    }

    /**
     * Probes a token directly: an authenticated GET on the tags endpoint answers 200 while the
     * server accepts the token and 401 once it has dropped it, without going through the app's
     * token handling.
     */
    private int status(String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/event/all_tags").openConnection();
        c.setRequestProperty("Authorization", token);
        return c.getResponseCode();
    }

    private Account storedAccount(String accountId) throws Exception {
        // Reads the account row by its id through the cached DAO; the result is null until the
        // login path has written it.
        return AppDatabase.Companion.getInstance(context).getCachedDao(Account.class).queryForId(accountId);
    }

    @Test
    public void registerByEmailThenSignInAndOut() throws Exception {
        // registration by e-mail is the data source's logout call (the server's api/user)
        Got<Account> created = new Got<>();
        data.logout(null, new Account("ann@example.com", "abc123"), created);
        String id = done(created).list.get(0).getAccountId();
        assertNotNull(server.findUser("ann@example.com"));

        Got<Account> wrong = new Got<>();
        data.login(null, new Account("ann@example.com", "nope99"), Account.LoginType.Email, wrong);
        // A wrong password must come back through onError with code 100010, not as an account.
        assertEquals(100010, done(wrong).error.getCode());

        Got<Account> in = new Got<>();
        data.login(null, new Account("ann@example.com", "abc123"), Account.LoginType.Email, in);
        assertEquals(id, done(in).list.get(0).getAccountId());
        assertTrue(server.isSignedIn(id));
        // The database row is written after the login callback, so the test polls for it before
        // checking its e-mail.
        CloudTest.await(() -> storedAccount(id) != null);
        assertEquals("ann@example.com", storedAccount(id).getEmail());

        // sign out is the refreshAccount call (api/signout) with the saved token
        String token = AccountManager.Companion.getToken(context);
        // A 200 here shows that the server accepts the token saved by login, so the later 401 can
        // only come from the sign-out.
        assertEquals(200, status(token));
        Got<Account> out = new Got<>();
        data.refreshAccount(null, in.list.get(0), out);
        assertNull(done(out).error);
        assertEquals(401, status(token));
    }

    @Test
    public void registerByPhoneInThreeSteps() throws Exception {
        Got<Object> sent = new Got<>();
        data.unbindDevice(null, "13800000002", sent);
        done(sent);
        String code = server.lastSms("13800000002");

        Got<Object> bad = new Got<>();
        // Picks a code that always differs from the one the server sent, so the check is rejected
        // with 100013 whatever the sent code is.
        data.changePassword(null, "13800000002", code.equals("000000") ? "111111" : "000000", bad);
        assertEquals(100013, done(bad).error.getCode());
        Got<Object> ok = new Got<>();
        data.changePassword(null, "13800000002", code, ok);
        assertNull(done(ok).error);

        Account phone = new Account();
        phone.setPhone("13800000002");
        phone.setPassword("abc123");
        Got<Account> created = new Got<>();
        data.register(null, phone, code, created);
        assertNotNull(done(created).list.get(0).getAccountId());

        Got<Account> in = new Got<>();
        data.login(null, phone, Account.LoginType.Mobile, in);
        assertNull(done(in).error);
    }

    @Test
    public void organisationLoginNeedsAKnownOrganisation() throws Exception {
        server.addTenant("Clinic");
        Account member = new Account();
        member.setOrganizationName("Nowhere");
        member.setUserName("u7");
        Got<Account> refused = new Got<>();
        data.login(null, member, Account.LoginType.Orgranization, refused);
        // With only Clinic known to the server, a login naming another organisation fails with
        // code 1000.
        assertEquals(1000, done(refused).error.getCode());

        member.setOrganizationName("Clinic");
        Got<Account> in = new Got<>();
        data.login(null, member, Account.LoginType.Orgranization, in);
        assertNull(done(in).error);
        // The server keys an organisation member's session as organisation/user name, here
        // Clinic/u7.
        assertTrue(server.isSignedIn("Clinic/u7"));
        assertNotNull(AccountManager.Companion.getToken(context));
    }

    @Test
    public void anUnknownTokenSignsOutAndNoNetworkIsReported() throws Exception {
        Account ann = new Account("ann@example.com", "abc123");
        ann.setAccountId("a1");
        // A saved account with a token the server never issued, so the next authenticated call is
        // answered with 401.
        AccountManager.Companion.getInstance(context).saveAccount(ann);
        AccountManager.Companion.saveToken(context, "stale-token");
        // a 401 signs the app out and hands the caller nothing
        data.getTags(null, new Got<TagModel>());
        CloudTest.await(() -> AccountManager.Companion.getCurrentAccount(context) == null);
        assertNull(AccountManager.Companion.getToken(context));

        // With no active network reported, the same login is expected to fail with code 103.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Got<Account> offline = new Got<>();
        data.login(null, ann, Account.LoginType.Email, offline);
        assertEquals(103, done(offline).error.getCode());
    }
}
