/*
 * Posts the SDK's named requests to the cloud from a single worker thread, so they are sent
 * strictly in the order addRequest queued them. Init must run first: it reads the base URL from
 * the manifest and builds the pooled HTTP client and the worker, and until then addRequest fails
 * every request at once. Each send builds a signed form, reads the answer as JSON, turns it into a
 * map with JsonMapper and hands it to the request's callback on the worker thread. onDestroy
 * queues the client's close behind the pending requests before stopping the worker.
 */
package com.tortavia.clingsdk.network;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;

import com.tortavia.clingsdk.base.ClingDataManager;
import com.tortavia.clingsdk.base.ClingLog;
import com.tortavia.clingsdk.base.DateUtils;
import com.tortavia.clingsdk.base.json.JsonMapper;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the SDK's requests to the Cling cloud one after another on a worker thread. Each request
 * is posted as a form (appid, timestamp, signature, request_body with the parameters as JSON, and
 * the access token once there is one); the JSON answer comes back through the request's callback:
 * onJsonResponse for status_code "200", onFailure with the cloud's message otherwise.
 */
public class ClingNetWorkService extends Service {
    private static final String TAG = ClingNetWorkService.class.getSimpleName();

    /**
     * Name of the application's manifest meta-data that holds the cloud's base URL (ending in '/').
     */
    public static final String META_SERVER_BASE_URL = "com.tortavia.clingsdk.SERVER_BASE_URL";
    /**
     * postLogoutBroadcast sends this action limited to the app's own package.
     */
    public static final String ACTION_LOGOUT = "com.tortavia.cling.network.ClingNetWorkService.ACTION_LOGOUT";

    /**
     * Set by Init and read by addRequest to build each request's URL.
     */
    public static String mServerBaseUrl = null;
    /**
     * Both are read while signing each request, so setAppKey must be called before the first
     * addRequest.
     */
    private static String appId = null;
    private static String appSecret = "";

    /**
     * Maps a request's name to the path joined onto the base URL; addRequest fails any name with
     * no entry.
     */
    private static final Map<String, String> PATHS = new HashMap<>();

    static {
        // sign-up and sign-in share one path; the "type" parameter tells them apart
        PATHS.put("signUpRequest", "auth/email/login");
        PATHS.put("signInRequest", "auth/email/login");
        PATHS.put("getAccessToken", "auth/token");
        PATHS.put("getUserProfile", "user/profile/get");
        PATHS.put("signOutRequest", "auth/logout");
        PATHS.put("getLatestVersion", "firmware/latest");
    }

    private final IBinder binder = new ServiceBinder(this);
    private ExecutorService worker = null;
    private CloseableHttpClient client = null;

    public static void setAppKey(String id, String secret) {
        appId = id;
        // A null secret is stored as an empty string, so the signature input never contains the
        // text null.
        appSecret = (secret != null) ? secret : "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ClingLog.enableTag(TAG);
    }

    @Override
    public void onDestroy() {
        if (worker != null) {
            // requests already queued (a sign-out, say) are still sent
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        client.close();
                    } catch (IOException e) {
                        ClingLog.logError(TAG, "close: %s", e.getMessage());
                    }
                }
            });
            // shutdown lets the queued requests and the close run before the thread ends but
            // refuses new tasks, so an addRequest on the destroyed service makes the executor
            // throw RejectedExecutionException.
            worker.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Reads the cloud's base URL from the manifest and starts the worker. False when the URL is
     * not set.
     */
    public boolean Init() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // A missing meta-data bundle and a missing key both leave the URL null and make Init
            // return false.
            mServerBaseUrl = (metaData != null) ? metaData.getString(META_SERVER_BASE_URL) : null;
        } catch (PackageManager.NameNotFoundException e) {
            mServerBaseUrl = null;
        }
        if (mServerBaseUrl == null) {
            ClingLog.logError(TAG, "no %s in the manifest", META_SERVER_BASE_URL);
            return false;
        }
        // Repeat calls re-read the URL but keep the first client and worker.
        if (worker == null) {
            // plain HTTP sockets only: the platform's own org.apache.http SSL classes stand in the
            // way of HttpClient's default TLS setup
            Registry<ConnectionSocketFactory> sockets = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
            client = HttpClients.custom().setConnectionManager(new PoolingHttpClientConnectionManager(sockets)).build();
            worker = Executors.newSingleThreadExecutor();
        }
        return true;
    }

    public void addRequest(final Request request) {
        String path = PATHS.get(request.name);
        // A null worker means Init has not succeeded; in both cases the callback's onFailure runs
        // right away on the caller's thread.
        if (path == null || worker == null) {
            fail(request, "Unknown request: " + request.name);
            return;
        }
        // The base URL is expected to end in '/', so a base ending in /api/ joined with auth/token
        // gives /api/auth/token.
        request.url = mServerBaseUrl + path;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                send(request);
            }
        });
    }

    private void send(Request request) {
        ResponseCallback callback = request.callback;
        // The same timestamp string goes into both the signature and the form, so the two always
        // agree.
        String timestamp = String.valueOf(DateUtils.getCurrentSeconds());
        String body = new JSONObject(request.params).toString();
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("appid", appId));
        form.add(new BasicNameValuePair("timestamp", timestamp));
        form.add(new BasicNameValuePair("signature", createSignatureWithParamStringOld(body, timestamp)));
        form.add(new BasicNameValuePair("request_body", body));
        // The access token is added only once ClingDataManager holds one; until then the form
        // carries no access_token field.
        String accessToken = ClingDataManager.getInstance().deviceToken;
        if (accessToken != null) {
            form.add(new BasicNameValuePair("access_token", accessToken));
        }
        HttpPost post = new HttpPost(request.url);
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        try (CloseableHttpResponse response = client.execute(post)) {
            request.status = response.getStatusLine().getStatusCode();
            // A callback that returns true from onRawResponse takes over the response and the JSON
            // step is skipped; the try block still closes the response.
            if (callback != null && callback.onRawResponse(request.url, response)) {
                return;
            }
            String json = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            ClingLog.logDebugInfo(TAG, "%s -> %s", request.url, json);
            JSONObject answer = new JSONObject(json);
            HashMap<String, Object> map = new HashMap<>();
            JsonMapper.jsonToMap(answer, map, null);
            // optString turns a numeric status_code into text too, so 200 as a number or as a
            // string counts as success; any other value, or none, goes to fail.
            if ("200".equals(answer.optString("status_code"))) {
                if (callback != null) {
                    callback.onJsonResponse(request.url, map);
                }
            } else {
                // The cloud's message is preferred; without one the HTTP status is reported, for
                // example Error 500.
                fail(request, answer.optString("message", "Error " + request.status));
            }
        } catch (IOException | JSONException e) {
            fail(request, e.getMessage());
        }
    }

    /**
     * Always logs; the callback is optional, and onFailure runs on whichever thread called fail.
     */
    private static void fail(Request request, String message) {
        ClingLog.logError(TAG, "%s failed: %s", request.name, message);
        if (request.callback != null) {
            request.callback.onFailure(request, message);
        }
    }

    public void postLogoutBroadcast() {
        Intent intent = new Intent(ACTION_LOGOUT);
        // Limiting the intent to this package keeps other apps from receiving the logout
        // broadcast.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * The lowercase hex MD5 of the parameters, the timestamp and the app secret.
     */
    public static String createSignatureWithParamStringOld(String paramString, String timestamp) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The input is the JSON body, then the timestamp, then the secret, with no separators:
            // body {"a":1} with timestamp 100 hashes {"a":1}100 followed by the secret.
            byte[] digest = md5.digest((paramString + timestamp + appSecret).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte prints as two lowercase hex digits, so the 16-byte digest gives 32
                // characters.
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is guaranteed on Java platforms, so this unchecked wrap is not expected to fire.
            throw new IllegalStateException(e);
        }
    }
}
