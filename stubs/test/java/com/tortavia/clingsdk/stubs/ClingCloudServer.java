/*
 * Serves an in-memory account and firmware service over HTTP on the loopback address, on the port
 * and path prefix of the given base URL; nothing is answered until start is called. Each JSON
 * route goes through serve, which decodes the form body, parses its request_body field as JSON and
 * passes it, with access_token, to an Action; the Action's answer goes back with HTTP status 200,
 * and the outcome is carried in status_code. A client must call login, then trade the single-use
 * request token at auth/token for an access token. Profile, logout and firmware/latest then need
 * that access token together with the matching userid in request_body. Firmware files are the
 * exception to the 200 reply: they are raw bytes under a real HTTP 200 or 404.
 */
package com.tortavia.clingsdk.stubs;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in of the Cling cloud, for the tests and the app's launcher: a small HTTP server on
 * 127.0.0.1 at the base URL of the app's manifest setting com.tortavia.clingsdk.SERVER_BASE_URL,
 * keeping its accounts in memory. It takes the forms ClingNetWorkService posts (request_body
 * holding the parameters as JSON, access_token once signed in) and answers
 * {"status_code":"200","data":{...}} or {"status_code":..,"message":..}:
 * <ul>
 * <li>auth/email/login: type "signup" stores a new account ("Username Already Exists" when the
 * e-mail has one), type "login" checks the password; both hand out a request token and the user id;</li>
 * <li>auth/token: trades the request token for the account's access token and signs the account in;</li>
 * <li>user/profile/get: the signed-in account's profile;</li>
 * <li>auth/logout: signs the account out;</li>
 * <li>firmware/latest: the latest firmware of a band type, with the URL of its file (firmware/file).</li>
 * </ul>
 */
public class ClingCloudServer {
    public static final String SERVER_BASE_URL = "com.tortavia.clingsdk.SERVER_BASE_URL";
    /** The firmware family the SDK asks for (AndroidUtils.getAppType). */
    public static final String BAND_TYPE = "cling_band";

    /** User ids are not reused within a run, so per-member data of one test never meets another. */
    private static final AtomicInteger nextUserId = new AtomicInteger(1001);
    private static final SecureRandom random = new SecureRandom();

    private static class Account {
        int userId;
        String email;
        String password;
        String accessToken;
        boolean signedIn;
    }

    private static class Firmware {
        String version;
        byte[] file;
    }

    private interface Action {
        JSONObject answer(JSONObject params, String accessToken) throws JSONException;
    }

    private final Map<String, Account> accountsByEmail = new ConcurrentHashMap<>();
    private final Map<String, Account> accountsByRequestToken = new ConcurrentHashMap<>();
    private final Map<String, Firmware> firmwareByType = new ConcurrentHashMap<>();
    private final String baseUrl;
    private final HttpServer server;

    /**
     * A cloud at the base URL the app's manifest names, holding firmware 1.1.0 for the band.
     */
    public static ClingCloudServer forApp(Context context) throws IOException {
        String baseUrl;
        try {
            baseUrl = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString(SERVER_BASE_URL);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException(e);
        }
        ClingCloudServer cloud = new ClingCloudServer(baseUrl);
        cloud.publishFirmware(BAND_TYPE, "1.1.0", makeFirmwareImage("1.1.0", 4096));
        return cloud;
    }

    public ClingCloudServer(String baseUrl) throws IOException {
        this.baseUrl = baseUrl;
        URI base = URI.create(baseUrl);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
        String path = base.getPath();
        serve(path + "auth/email/login", this::login);
        serve(path + "auth/token", this::token);
        serve(path + "user/profile/get", this::profile);
        serve(path + "auth/logout", this::logout);
        serve(path + "firmware/latest", this::latestFirmware);
        server.createContext(path + "firmware/file", this::firmwareFile);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Makes version the latest firmware of the band type, with file as its image.
     */
    public void publishFirmware(String type, String version, byte[] file) {
        Firmware firmware = new Firmware();
        firmware.version = version;
        firmware.file = file;
        firmwareByType.put(type, firmware);
    }

    /**
     * A firmware image of the given size: a header naming the version, then a fixed pattern.
     */
    public static byte[] makeFirmwareImage(String version, int size) {
        byte[] image = new byte[size];
        byte[] header = ("CLINGFW " + version + "\n").getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < size; i++) {
            image[i] = (i < header.length) ? header[i] : (byte) (i * 31 + 7);
        }
        return image;
    }

    public boolean hasAccount(String email) {
        return accountsByEmail.containsKey(email);
    }

    public boolean isSignedIn(String email) {
        Account account = accountsByEmail.get(email);
        return account != null && account.signedIn;
    }

    public boolean hasPassword(String email, String password) {
        Account account = accountsByEmail.get(email);
        return account != null && account.password.equals(password);
    }

    public int getUserId(String email) {
        return accountsByEmail.get(email).userId;
    }

    private JSONObject login(JSONObject params, String accessToken) throws JSONException {
        String email = params.getString("username");
        String password = params.getString("password");
        Account account = accountsByEmail.get(email);
        if ("signup".equals(params.optString("type"))) {
            if (account != null) {
                return failure(409, "Username Already Exists");
            }
            account = new Account();
            account.userId = nextUserId.getAndIncrement();
            account.email = email;
            account.password = password;
            account.accessToken = newToken();
            if (accountsByEmail.putIfAbsent(email, account) != null) {
                return failure(409, "Username Already Exists");
            }
        } else if (account == null) {
            return failure(404, "User Not Found");
        } else if (!account.password.equals(password)) {
            return failure(401, "Incorrect Password");
        }
        String requestToken = newToken();
        accountsByRequestToken.put(requestToken, account);
        return success(new JSONObject().put("request_token", requestToken).put("userid", account.userId));
    }

    private JSONObject token(JSONObject params, String accessToken) throws JSONException {
        Account account = accountsByRequestToken.remove(params.optString("request_token"));
        if (account == null) {
            return failure(401, "Invalid Request Token");
        }
        account.signedIn = true;
        return success(new JSONObject().put("access_token", account.accessToken));
    }

    private JSONObject profile(JSONObject params, String accessToken) throws JSONException {
        Account account = signedIn(params, accessToken);
        if (account == null) {
            return failure(401, "Not Signed In");
        }
        String nickname = account.email.substring(0, account.email.indexOf('@'));
        return success(new JSONObject().put("userid", account.userId).put("email", account.email)
                .put("nickname", nickname));
    }

    private JSONObject logout(JSONObject params, String accessToken) throws JSONException {
        Account account = signedIn(params, accessToken);
        if (account == null) {
            return failure(401, "Not Signed In");
        }
        account.signedIn = false;
        return success(new JSONObject());
    }

    private JSONObject latestFirmware(JSONObject params, String accessToken) throws JSONException {
        if (signedIn(params, accessToken) == null) {
            return failure(401, "Not Signed In");
        }
        String type = params.optString("type");
        Firmware firmware = firmwareByType.get(type);
        if (firmware == null) {
            return failure(404, "No Firmware For " + type);
        }
        String url = baseUrl + "firmware/file?type=" + type + "&version=" + firmware.version;
        return success(new JSONObject().put("version", firmware.version).put("url", url));
    }

    private void firmwareFile(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        Firmware firmware = firmwareByType.get(String.valueOf(query.get("type")));
        if (firmware == null || !firmware.version.equals(query.get("version"))) {
            reply(exchange, 404, "application/octet-stream", new byte[0]);
        } else {
            reply(exchange, 200, "application/octet-stream", firmware.file);
        }
    }

    /**
     * The account of the access token when it is signed in and is the user the request names.
     */
    private Account signedIn(JSONObject params, String accessToken) {
        for (Account account : accountsByEmail.values()) {
            if (account.accessToken.equals(accessToken)) {
                boolean sameUser = String.valueOf(account.userId).equals(params.optString("userid"));
                return (account.signedIn && sameUser) ? account : null;
            }
        }
        return null;
    }

    private void serve(String path, final Action action) {
        server.createContext(path, exchange -> {
            JSONObject answer;
            try {
                Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                String body = form.get("request_body");
                answer = action.answer(new JSONObject(body != null ? body : "{}"), form.get("access_token"));
            } catch (JSONException e) {
                answer = failure(400, "Bad Request: " + e.getMessage());
            }
            reply(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    private static JSONObject success(JSONObject data) throws JSONException {
        return new JSONObject().put("status_code", "200").put("message", "OK").put("data", data);
    }

    private static JSONObject failure(int code, String message) {
        try {
            return new JSONObject().put("status_code", String.valueOf(code)).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format(Locale.US, "%02x", b));
        }
        return hex.toString();
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> form = new HashMap<>();
        if (text != null && text.length() > 0) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, "UTF-8");
                String value = (eq >= 0) ? URLDecoder.decode(pair.substring(eq + 1), "UTF-8") : "";
                form.put(key, value);
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
