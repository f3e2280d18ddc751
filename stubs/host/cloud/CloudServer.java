// Stands in for the CardiacScout cloud (REST API of app/api/ApiConfig + app/remote/api/CloudApi, the tenant gateway and the device-binding gateway): a local HTTP server that keeps everything in memory.
package cloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The cloud the app talks to, in memory: accounts and tokens, sign-in by email or phone,
 * registration (email; phone with an SMS code), password reset (email request; phone code and new
 * password), profiles, sign-out, the organisation (tenant) check, device binding, events with
 * notes, tags and stars, health data, daily reports and firmware files.
 *
 * <p>Every answer is the app's envelope {@code {code, message, data}}; code 200 is success. A
 * token is handed out in the {@code Authorization} header on sign-in, registration and a
 * successful tenant check, and the app sends it back in the same header. A request that needs an
 * account and comes without a known token gets HTTP 401 with code 401.
 *
 * <p>SMS and e-mail are not sent anywhere: they land in an outbox that {@link #lastSms} and
 * {@link #mails} read.
 */
public final class CloudServer {

    public static final int OK = 200;
    public static final int UNAUTHORIZED = 401;
    /** Wrong password. */
    public static final int WRONG_PASSWORD = 100010;
    /** The e-mail address already has an account. */
    public static final int EMAIL_TAKEN = 100011;
    /** The phone number already has an account. */
    public static final int PHONE_TAKEN = 100012;
    /** The verification code is not the one sent last (or none was sent). */
    public static final int WRONG_CODE = 100013;
    /** No account (or organisation) under that name. */
    public static final int NO_ACCOUNT = 100014;
    /** No such event. */
    public static final int NO_EVENT = 100015;
    /** No such firmware version. */
    public static final int NO_FIRMWARE = 100016;
    /** A required field is missing. */
    public static final int BAD_REQUEST = 400004;

    private static final Pattern USER_PATH = Pattern.compile("api/user/([^/]+)");
    private static final Pattern FIRMWARE_PATH = Pattern.compile("files/firmware/([^/]+)");

    private final HttpServer http;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();

    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> registerCodes = new HashMap<>();
    private final Map<String, String> resetCodes = new HashMap<>();
    private final Map<String, List<String>> smsOutbox = new HashMap<>();
    private final Map<String, List<String>> mailOutbox = new HashMap<>();
    private final Map<String, Set<String>> tenants = new HashMap<>();
    private final Map<String, JsonObject> bindings = new HashMap<>();
    private final Map<String, TreeMap<Long, JsonObject>> events = new HashMap<>();
    private final Map<String, List<JsonObject>> healthData = new HashMap<>();
    private final Map<String, List<JsonObject>> reports = new HashMap<>();
    private final List<JsonObject> tags = new ArrayList<>();
    private final Map<String, byte[]> firmware = new LinkedHashMap<>();
    private String latestFirmware;
    private int nextAccountId = 10001;

    private CloudServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts a server on a free port of this machine. */
    public static CloudServer start() throws IOException {
        return start(0);
    }

    public static CloudServer start(int port) throws IOException {
        return new CloudServer(port);
    }

    public void stop() {
        http.stop(0);
    }

    /** The base URL of the REST API (AppConfig.baseUrl). */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The tenant-check address (AppConfig.tenantUrl). */
    public String tenantUrl() {
        return url() + "/production/tenant";
    }

    /** The device-binding address (AppConfig.deviceBindUrl). */
    public String deviceBindUrl() {
        return url() + "/production/bind-device-tenant";
    }

    // ---- what the operator of the cloud sets up ----

    public synchronized void addTenant(String name) {
        tenants.computeIfAbsent(name, k -> new HashSet<>());
    }

    public synchronized void addTag(String name) {
        JsonObject tag = new JsonObject();
        tag.addProperty("id", tags.size() + 1);
        tag.addProperty("tagName", name);
        tags.add(tag);
    }

    /** Publishes a firmware file; the last one published is the newest version. */
    public synchronized void putFirmware(String version, byte[] file) {
        firmware.put(version, file);
        latestFirmware = version;
    }

    // ---- what a test or the launcher reads back ----

    /** The last SMS code sent to a phone number, or null. */
    public synchronized String lastSms(String mobile) {
        List<String> list = smsOutbox.get(mobile);
        return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** The password-reset mails sent to an address. */
    public synchronized List<String> mails(String email) {
        List<String> list = mailOutbox.get(email);
        return list == null ? Collections.<String>emptyList() : new ArrayList<>(list);
    }

    /** The account registered under an e-mail address or phone number, without the password. */
    public synchronized JsonObject findUser(String emailOrPhone) {
        JsonObject user = userBy("email", emailOrPhone);
        if (user == null) {
            user = userBy("phone", emailOrPhone);
        }
        return user == null ? null : publicUser(user);
    }

    public synchronized boolean isSignedIn(String accountId) {
        return tokens.containsValue(accountId);
    }

    /** The events stored for the account a token belongs to, oldest first. */
    public synchronized List<JsonObject> eventsOf(String accountId) {
        TreeMap<Long, JsonObject> map = events.get(accountId);
        return map == null ? Collections.<JsonObject>emptyList() : new ArrayList<>(map.values());
    }

    public synchronized JsonObject bindingOf(String deviceId) {
        return bindings.get(deviceId);
    }

    public synchronized int healthDataCount(String accountId) {
        List<JsonObject> list = healthData.get(accountId);
        return list == null ? 0 : list.size();
    }

    public synchronized int reportCount(String accountId) {
        List<JsonObject> list = reports.get(accountId);
        return list == null ? 0 : list.size();
    }

    // ---- HTTP ----

    private static final class Reply {
        int status = 200;
        int code = OK;
        String message = "success";
        JsonElement data = JsonNull.INSTANCE;
        String token;
        byte[] raw;
    }

    private static final class Failure extends Exception {
        final int status;
        final int code;

        Failure(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static Failure fail(int code, String message) {
        return new Failure(200, code, message);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply = new Reply();
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath().replaceAll("^/+", "");
            Map<String, String> query = parseQuery(uri.getRawQuery());
            String method = exchange.getRequestMethod();
            byte[] body = readAll(exchange.getRequestBody());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                route(method, path, query, new String(body, StandardCharsets.UTF_8), auth, reply);
            }
        } catch (Failure f) {
            reply.status = f.status;
            reply.code = f.code;
            reply.message = f.getMessage();
            reply.data = JsonNull.INSTANCE;
        } catch (RuntimeException e) {
            reply.status = 200;
            reply.code = BAD_REQUEST;
            reply.message = "bad request: " + e;
            reply.data = JsonNull.INSTANCE;
        }
        byte[] out;
        if (reply.raw != null) {
            out = reply.raw;
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
        } else {
            JsonObject envelope = new JsonObject();
            envelope.addProperty("code", reply.code);
            envelope.addProperty("message", reply.message);
            envelope.add("data", reply.data);
            out = gson.toJson(envelope).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        }
        if (reply.token != null) {
            exchange.getResponseHeaders().set("Authorization", reply.token);
        }
        exchange.sendResponseHeaders(reply.status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private void route(String method, String path, Map<String, String> query, String body, String auth, Reply reply)
            throws Failure {
        boolean post = "POST".equals(method);
        switch (path) {
            case "api/signin":
                signInByEmail(json(body), reply);
                return;
            case "api/signin/mobile_login_by_password":
                signInByPhone(json(body), reply);
                return;
            case "api/user":
                registerByEmail(json(body), reply);
                return;
            case "api/user/send_mobile_register_code":
                sendRegisterCode(json(body));
                return;
            case "api/user/mobile/validate_code":
                validateRegisterCode(json(body));
                return;
            case "api/user/mobile":
                registerByPhone(json(body), reply);
                return;
            case "api/signout":
                signOut(auth);
                return;
            case "resetPassword/request":
                requestEmailReset(query.get("email"));
                return;
            case "resetPassword/mobile/send_code":
                sendResetCode(json(body));
                return;
            case "resetPassword/mobile/reset":
                resetByPhone(json(body));
                return;
            case "production/tenant":
                checkTenant(json(body), reply);
                return;
            case "production/bind-device-tenant":
                bindDevice(json(body));
                return;
            case "api/event/owneventlistpage":
                reply.data = eventPage(account(auth), query);
                return;
            case "api/event/detail":
                reply.data = eventDetail(account(auth), query);
                return;
            case "api/event/upload":
                uploadEvent(account(auth), json(body));
                return;
            case "api/event/updateendtime":
                event(account(auth), json(body)).add("endTime", json(body).get("endTime"));
                return;
            case "api/event/bookmark_event":
                event(account(auth), json(body)).addProperty("marked", true);
                return;
            case "api/event/cancel_bookmark_event":
                event(account(auth), json(body)).addProperty("marked", false);
                return;
            case "api/event/batch_delete":
                deleteEvents(account(auth), json(body));
                return;
            case "api/event/addnote":
                addNote(account(auth), json(body));
                return;
            case "api/event/all_tags":
                account(auth);
                reply.data = gson.toJsonTree(tags);
                return;
            case "api/event/upload_daily_report":
                reports.computeIfAbsent(account(auth), k -> new ArrayList<>()).add(json(body));
                return;
            case "api/data/upload_record_data":
                uploadHealthData(account(auth), body);
                return;
            case "api/file/fm_new_version":
                account(auth);
                if (latestFirmware == null) {
                    throw fail(NO_FIRMWARE, "no firmware published");
                }
                reply.data = new JsonPrimitive(latestFirmware);
                return;
            case "api/file/fm_download_url":
                account(auth);
                String version = query.get("version");
                if (version == null || !firmware.containsKey(version)) {
                    throw fail(NO_FIRMWARE, "no firmware " + version);
                }
                reply.data = new JsonPrimitive(url() + "/files/firmware/" + version);
                return;
            default:
                break;
        }
        Matcher m = FIRMWARE_PATH.matcher(path);
        if (m.matches()) {
            byte[] file = firmware.get(m.group(1));
            if (file == null) {
                throw new Failure(404, NO_FIRMWARE, "no firmware " + m.group(1));
            }
            reply.raw = file;
            return;
        }
        m = USER_PATH.matcher(path);
        if (m.matches()) {
            String accountId = account(auth);
            if (!accountId.equals(m.group(1))) {
                throw new Failure(401, UNAUTHORIZED, "not this account");
            }
            JsonObject user = users.get(accountId);
            if (user == null) {
                throw fail(NO_ACCOUNT, "no account " + accountId);
            }
            if (post) {
                updateProfile(user, json(body));
            }
            reply.data = publicUser(user);
            return;
        }
        throw new Failure(404, 404, "no route " + method + " " + path);
    }

    // ---- accounts ----

    private static final String[] PROFILE_FIELDS = {
            "firstName", "lastName", "gender", "dob", "height", "weight", "age", "userName"};

    private JsonObject userBy(String field, String value) {
        if (value == null) {
            return null;
        }
        for (JsonObject user : users.values()) {
            if (user.has(field) && value.equals(user.get(field).getAsString())) {
                return user;
            }
        }
        return null;
    }

    private static JsonObject publicUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        return copy;
    }

    private JsonObject newUser(String field, String value, String password) {
        JsonObject user = new JsonObject();
        user.addProperty("accountId", String.valueOf(nextAccountId++));
        user.addProperty(field, value);
        user.addProperty("password", password);
        users.put(user.get("accountId").getAsString(), user);
        return user;
    }

    private void signedIn(JsonObject user, Reply reply) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.get("accountId").getAsString());
        reply.token = token;
        reply.data = publicUser(user);
    }

    private void checkPassword(JsonObject user, String password) throws Failure {
        if (user == null) {
            throw fail(NO_ACCOUNT, "no such account");
        }
        if (!user.get("password").getAsString().equals(password)) {
            throw fail(WRONG_PASSWORD, "wrong password");
        }
    }

    private void signInByEmail(JsonObject body, Reply reply) throws Failure {
        JsonObject user = object(body, "user");
        String email = text(user, "email");
        checkPassword(userBy("email", email), text(user, "password"));
        signedIn(userBy("email", email), reply);
    }

    private void signInByPhone(JsonObject body, Reply reply) throws Failure {
        String mobile = text(body, "mobile");
        checkPassword(userBy("phone", mobile), text(body, "password"));
        signedIn(userBy("phone", mobile), reply);
    }

    private void registerByEmail(JsonObject body, Reply reply) throws Failure {
        JsonObject user = object(body, "user");
        String email = text(user, "email");
        String password = text(user, "password");
        if (userBy("email", email) != null) {
            throw fail(EMAIL_TAKEN, "email already registered");
        }
        signedIn(newUser("email", email, password), reply);
    }

    private String newCode(Map<String, String> codes, String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile, code);
        smsOutbox.computeIfAbsent(mobile, k -> new ArrayList<>()).add(code);
        return code;
    }

    private static void checkCode(Map<String, String> codes, String mobile, String code) throws Failure {
        if (!code.equals(codes.get(mobile))) {
            throw fail(WRONG_CODE, "wrong verification code");
        }
    }

    private void sendRegisterCode(JsonObject body) throws Failure {
        String mobile = text(body, "mobile");
        if (userBy("phone", mobile) != null) {
            throw fail(PHONE_TAKEN, "phone already registered");
        }
        newCode(registerCodes, mobile);
    }

    private void validateRegisterCode(JsonObject body) throws Failure {
        checkCode(registerCodes, text(body, "mobile"), text(body, "code"));
    }

    private void registerByPhone(JsonObject body, Reply reply) throws Failure {
        JsonObject user = object(body, "user");
        String mobile = text(user, "mobile");
        checkCode(registerCodes, mobile, text(user, "code"));
        if (userBy("phone", mobile) != null) {
            throw fail(PHONE_TAKEN, "phone already registered");
        }
        registerCodes.remove(mobile);
        signedIn(newUser("phone", mobile, text(user, "password")), reply);
    }

    private void signOut(String auth) throws Failure {
        account(auth);
        tokens.remove(auth);
    }

    private void requestEmailReset(String email) throws Failure {
        if (email == null || email.isEmpty()) {
            throw fail(BAD_REQUEST, "email missing");
        }
        if (userBy("email", email) == null) {
            throw fail(NO_ACCOUNT, "no account for " + email);
        }
        mailOutbox.computeIfAbsent(email, k -> new ArrayList<>())
                .add("Reset your password: " + url() + "/resetPassword/" + UUID.randomUUID());
    }

    private void sendResetCode(JsonObject body) throws Failure {
        String mobile = text(body, "mobile");
        if (userBy("phone", mobile) == null) {
            throw fail(NO_ACCOUNT, "no account for " + mobile);
        }
        newCode(resetCodes, mobile);
    }

    private void resetByPhone(JsonObject body) throws Failure {
        String mobile = text(body, "mobile");
        checkCode(resetCodes, mobile, text(body, "code"));
        JsonObject user = userBy("phone", mobile);
        if (user == null) {
            throw fail(NO_ACCOUNT, "no account for " + mobile);
        }
        resetCodes.remove(mobile);
        user.addProperty("password", text(body, "password"));
        // A new password ends every session of the account.
        tokens.values().removeIf(id -> id.equals(user.get("accountId").getAsString()));
    }

    private void updateProfile(JsonObject user, JsonObject changes) {
        for (String field : PROFILE_FIELDS) {
            if (changes.has(field)) {
                user.add(field, changes.get(field));
            }
        }
    }

    /** The account of the request's token; 401 without a known one. */
    private String account(String auth) throws Failure {
        String accountId = auth == null ? null : tokens.get(auth);
        if (accountId == null) {
            throw new Failure(401, UNAUTHORIZED, "not signed in");
        }
        return accountId;
    }

    // ---- organisations and devices ----

    private void checkTenant(JsonObject body, Reply reply) throws Failure {
        String tenant = text(body, "tenantName");
        String userName = text(body, "userName");
        Set<String> members = tenants.get(tenant);
        if (members == null) {
            reply.data = new JsonPrimitive(false);
            return;
        }
        members.add(userName);
        String accountId = tenant + "/" + userName;
        JsonObject user = users.get(accountId);
        if (user == null) {
            user = new JsonObject();
            user.addProperty("accountId", accountId);
            user.addProperty("organizationName", tenant);
            user.addProperty("userName", userName);
            user.addProperty("password", "");
            users.put(accountId, user);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, accountId);
        reply.token = token;
        reply.data = new JsonPrimitive(true);
    }

    private void bindDevice(JsonObject body) throws Failure {
        String tenant = text(body, "tenantName");
        if (!tenants.containsKey(tenant)) {
            throw fail(NO_ACCOUNT, "no organisation " + tenant);
        }
        String deviceId = text(body, "deviceId");
        JsonObject binding = new JsonObject();
        binding.addProperty("tenantName", tenant);
        if (body.has("userId")) {
            binding.add("userId", body.get("userId"));
        }
        bindings.put(deviceId, binding);
    }

    // ---- events ----

    private TreeMap<Long, JsonObject> eventsOfAccount(String accountId) {
        return events.computeIfAbsent(accountId, k -> new TreeMap<>());
    }

    private JsonObject event(String accountId, JsonObject body) throws Failure {
        JsonObject event = eventsOfAccount(accountId).get(number(body, "recordTime"));
        if (event == null) {
            throw fail(NO_EVENT, "no event at " + body.get("recordTime"));
        }
        return event;
    }

    private void uploadEvent(String accountId, JsonObject body) throws Failure {
        long recordTime = number(body, "recordTime");
        TreeMap<Long, JsonObject> map = eventsOfAccount(accountId);
        JsonObject old = map.get(recordTime);
        body.addProperty("marked", old != null && old.get("marked").getAsBoolean());
        if (old != null && old.has("noteContent")) {
            body.add("noteContent", old.get("noteContent"));
        }
        if (old != null && old.has("tags")) {
            body.add("tags", old.get("tags"));
        }
        map.put(recordTime, body);
    }

    /**
     * Newest first, only events recorded before endTime (all when it is 0 or missing), at most
     * limit of them, filtered by the comma-separated event types and the star.
     */
    private JsonArray eventPage(String accountId, Map<String, String> query) {
        long endTime = query.containsKey("endTime") ? Long.parseLong(query.get("endTime")) : 0;
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : Integer.MAX_VALUE;
        Set<String> types = null;
        if (query.containsKey("filter.eventType")) {
            types = new HashSet<>();
            for (String t : query.get("filter.eventType").split(",")) {
                types.add(t.trim());
            }
        }
        String marked = query.get("filter.marked");
        JsonArray page = new JsonArray();
        for (JsonObject event : eventsOfAccount(accountId).descendingMap().values()) {
            if (page.size() >= limit) {
                break;
            }
            if (endTime > 0 && event.get("recordTime").getAsLong() >= endTime) {
                continue;
            }
            if (types != null && !types.contains(event.get("eventType").getAsString())) {
                continue;
            }
            if (marked != null && event.get("marked").getAsBoolean() != Boolean.parseBoolean(marked)) {
                continue;
            }
            page.add(event);
        }
        return page;
    }

    private JsonElement eventDetail(String accountId, Map<String, String> query) throws Failure {
        JsonObject key = new JsonObject();
        key.addProperty("recordTime", Long.parseLong(query.get("recordTime")));
        return event(accountId, key);
    }

    private void deleteEvents(String accountId, JsonObject body) throws Failure {
        JsonArray recordTimes = body.getAsJsonArray("recordTimes");
        if (recordTimes == null) {
            throw fail(BAD_REQUEST, "recordTimes missing");
        }
        for (JsonElement t : recordTimes) {
            eventsOfAccount(accountId).remove(t.getAsLong());
        }
    }

    private void addNote(String accountId, JsonObject body) throws Failure {
        JsonObject event = event(accountId, body);
        event.add("noteContent", body.get("note"));
        event.add("tags", body.has("tags") ? body.get("tags") : new JsonArray());
    }

    private void uploadHealthData(String accountId, String body) throws Failure {
        JsonElement parsed = JsonParser.parseString(body);
        if (!parsed.isJsonArray()) {
            throw fail(BAD_REQUEST, "an array of records is expected");
        }
        List<JsonObject> list = healthData.computeIfAbsent(accountId, k -> new ArrayList<>());
        for (JsonElement record : parsed.getAsJsonArray()) {
            list.add(record.getAsJsonObject());
        }
    }

    // ---- parsing ----

    private static JsonObject json(String body) throws Failure {
        if (body.isEmpty()) {
            return new JsonObject();
        }
        JsonElement parsed = JsonParser.parseString(body);
        if (!parsed.isJsonObject()) {
            throw fail(BAD_REQUEST, "a JSON object is expected");
        }
        return parsed.getAsJsonObject();
    }

    private static JsonObject object(JsonObject body, String name) throws Failure {
        if (!body.has(name) || !body.get(name).isJsonObject()) {
            throw fail(BAD_REQUEST, name + " missing");
        }
        return body.getAsJsonObject(name);
    }

    private static String text(JsonObject body, String name) throws Failure {
        if (!body.has(name) || body.get(name).isJsonNull() || body.get(name).getAsString().isEmpty()) {
            throw fail(BAD_REQUEST, name + " missing");
        }
        return body.get(name).getAsString();
    }

    private static long number(JsonObject body, String name) throws Failure {
        if (!body.has(name) || body.get(name).isJsonNull()) {
            throw fail(BAD_REQUEST, name + " missing");
        }
        return body.get(name).getAsLong();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
