package app.api;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.account.AccountManager;

import app.config.AppConfig;

import cloud.CloudServer;
import com.brirotro.cardiacscout.model.Account;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/** What the cloud tests share: the stand-in server started for a test and the app pointed at it. */
public final class CloudTest {
    private CloudTest() {
    }

    /** A fresh start (see reset) and a new server the app is pointed at. */
    public static CloudServer start() throws Exception {
        reset();
        CloudServer server = CloudServer.start();
        AppConfig.baseUrl = server.url();
        AppConfig.tenantUrl = server.tenantUrl();
        AppConfig.deviceBindUrl = server.deviceBindUrl();
        return server;
    }

    /** No cached account, token, database or data sources: what a new process starts with. */
    public static void reset() throws Exception {
        for (String[] f : new String[][]{{"app.account.AccountManager", "currentAccount"},
                {"app.account.AccountManager", "token"}, {"app.account.AccountManager", "instance"},
                {"app.database.AppDatabase", "instance"}, {"app.database.SyncDataSource", "instance"},
                {"app.remote.api.CloudApi", "instance"}, {"app.storage.db.DatabaseRepository", "instance"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds; replies arrive on OkHttp's threads. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the cloud");
            }
            Thread.sleep(10);
        }
    }

    /** A call made straight to the server (what another phone or the web site would do); the envelope back. */
    public static JsonObject post(CloudServer server, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** An account made on the server by phone: code, then registration. */
    public static void phoneUser(CloudServer server, String phone, String password) throws Exception {
        post(server, "api/user/send_mobile_register_code", "{\"mobile\":\"" + phone + "\"}");
        post(server, "api/user/mobile", "{\"user\":{\"mobile\":\"" + phone + "\",\"code\":\""
                + server.lastSms(phone) + "\",\"password\":\"" + password + "\"}}");
    }

    public static void emailUser(CloudServer server, String email, String password) throws Exception {
        post(server, "api/user", "{\"user\":{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}}");
    }

    /** An e-mail account made and signed in on the server, stored in the app with the server's token. */
    public static Account emailSignedIn(CloudServer server, Context context, String email, String password) throws Exception {
        emailUser(server, email, password);
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/signin").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"user\":{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}}")
                .getBytes(StandardCharsets.UTF_8));
        Account account = new Account(email, password);
        account.setAccountId(server.findUser(email).get("accountId").getAsString());
        AccountManager.Companion.getInstance(context).saveAccount(account);
        AccountManager.Companion.saveToken(context, c.getHeaderField("Authorization"));
        return account;
    }
}
