/*
 * Uploads a picture as a multipart POST whose text parts carry a timestamp, a signature and a
 * JSON-like request body that describes the picture and two square crops. uploadPicture builds
 * that body with buildPictureParams and toJsonString, signs the exact string together with the
 * timestamp, then sends the request on a new thread and returns at once. Results reach the
 * Request's callback on that background thread: onJsonResponse when the reply's status_code is
 * "200", and onFailure for any other code or for network and parse errors.
 */
package com.tortavia.clingsdk.network;

import com.tortavia.clingsdk.base.AndroidUtils;
import com.tortavia.clingsdk.base.ClingDataManager;
import com.tortavia.clingsdk.base.ClingLog;
import com.tortavia.clingsdk.base.DateUtils;
import com.tortavia.clingsdk.base.json.JsonMapper;
import com.tortavia.clingsdk.model.UserProfileModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class MultipartUploader {
    static String TAG = MultipartUploader.class.getSimpleName();
    private final String[] allowedExtensions = {".jpg", ".jpeg", ".png", ".bmp", ".gif", ".txt", ".doc", ".docx", ".csv", ".xls", ".xlsx", ".pdf"};

    // Keys and string values are written with backslash-escaped quotes.
    private static String toJsonString(Map<String, Object> map) {
        // Builds the text by hand: strings are quoted, lists are written as arrays of nested
        // objects, and other values use toString. For example, category "1" and width 150 yield
        // {\"category\":\"1\",\"width\":150}.
        StringBuilder json = null;
        if (map != null) {
            json = new StringBuilder();
            json.append("{");
            int i = 0;
            // Key order follows the map's iteration order, which for a HashMap is unspecified; the
            // same string is both signed and sent, so it only needs to be consistent within one
            // call.
            for (String key : map.keySet()) {
                if (i > 0) json.append(",");
                json.append("\\\"" + key + "\\\":");
                Object value = map.get(key);
                if (value != null) {
                    // Lists must hold maps: each element is rendered recursively as an object, so
                    // the crop list becomes [{...},{...}].
                    if (value instanceof List) {
                        List<Map<String, Object>> list = (List<Map<String, Object>> ) value;
                        json.append("[");
                        int jj = 0;
                        for (Map<String, Object> kv : list) {
                            if (jj > 0) json.append(",");
                            json.append(toJsonString(kv));
                            jj++;
                        }
                        json.append("]");
                    } else if (value instanceof String) {
                        json.append("\\\"" + value.toString() + "\\\"");
                    } else {
                        json.append(value.toString());
                    }
                }
                i++;
            }
            json.append("}");
        }

        return json.toString();
    }

    /**
     * Returns the upload description: the category from type, fixed type and client values, the
     * member id when a profile exists, and a "crop" list asking for 150x150 and 250x250
     * centersquare versions.
     */
    private static Map<String, Object> buildPictureParams(int type, String filename) {
        Map<String, Object> map = new HashMap<>();
        map.put("category", AndroidUtils.intToString(type));
        map.put("type", "pictures");
        map.put("client", "user");

        UserProfileModel me = ClingDataManager.getInstance().getUserProfile();
        if (me != null) {
            map.put("userid", me.mMemberId);
        }

        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> kv = new HashMap<>();
        kv.put("type", "centersquare");
        kv.put("width", 150);
        kv.put("height", 150);
        list.add(kv);

        kv = new HashMap<>();
        kv.put("type", "centersquare");
        kv.put("width", 250);
        kv.put("height", 250);
        list.add(kv);
        map.put("crop", list);
        return map;
    }

    /**
     * Does nothing, and calls no callback, when the member id is not positive. A type of 0 gives a
     * .png name; any other type gives .jpg.
     */
    public static void uploadPicture(int type, byte[] picData,
                                     String udid, String version,
                                     final Request request) {
        ClingLog.enableTag(TAG);
        final ResponseCallback callback = (request != null) ? request.callback : null;
        try {
            final UserProfileModel me = ClingDataManager.getInstance().getUserProfile();
            if (me.mMemberId > 0) {
                // The name is the member id plus the current time in GMT+8 as MM_dd_HH_mm_ss, so
                // member 42 with type 0 gets a name of the form 42_MM_dd_HH_mm_ss.png.
                String filename = DateUtils.formatDateWithZone(
                        new Date(System.currentTimeMillis()),
                        new SimpleDateFormat("MM_dd_HH_mm_ss", Locale.US),
                        TimeZone.getTimeZone("GMT+8"));
                String filePrefix = String.format(Locale.US, "%d_%s", me.mMemberId, filename);
                String fileext = (type == 0) ? "png" : "jpg";
                filename = filePrefix + "." + fileext;
                // ts is read once and used both in the signature and in the timestamp part, so the
                // two always match.
                String ts = String.valueOf(DateUtils.getCurrentSeconds());
                String request_params = toJsonString(buildPictureParams(type, filePrefix));
                // request_params is signed and then sent unchanged as request_body; the signed
                // string and the sent string must be the same one.
                String signature = ClingNetWorkService.createSignatureWithParamStringOld(request_params, ts);

                final String BOUNDARY = "----WebKitFormBoundaryHK8cnWpYILsvr3LC";
                final MultipartEntity entity = new MultipartEntity(BOUNDARY);
                entity.addTextPart("udid", udid);
                entity.addTextPart("version", version);
                entity.addTextPart("timestamp", ts);
                entity.addTextPart("signature", signature);
                entity.addTextPart("request_body", request_params);

                // The file part is declared before its bytes are set, and finish comes only after
                // all the text parts and the content have been added.
                entity.addFilePart("ufile", null, filename, fileext);
                entity.setFileContent(picData);
                entity.finish();

                HttpParams params = new BasicHttpParams();
                params.setParameter("charset", "UTF-8");
                // Both the connect timeout and the read timeout are 60000 ms, one minute each.
                params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
                params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);

                final String url = "https://upload.example:8091/api/direct";
                // Records the endpoint on the request, so the Request handed to the callbacks
                // carries the URL that was called.
                if (request != null) {
                    request.url = url;
                }
                final HttpPost httpPost = new HttpPost(url);
                httpPost.setEntity(entity);
                final DefaultHttpClient client = new DefaultHttpClient(params);
                // The blocking execute call runs on its own thread, so the callbacks below run
                // there too, not on the caller's thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HttpResponse response = client.execute(httpPost);
                            String json = EntityUtils.toString(response.getEntity());
                            ClingLog.logDebugInfo(TAG, "Multipart: response: %s", json);
                            if (callback != null) {
                                // The reply is parsed only when a callback will receive it; a
                                // missing status_code throws JSONException, which is reported
                                // through onFailure.
                                JSONObject responseObj = new JSONObject(json);
                                HashMap<String, Object> m = new HashMap<>();
                                JsonMapper.jsonToMap(responseObj, m, null);
                                // Success is judged by the body's status_code, not by the HTTP
                                // status line; any other code passes the whole JSONObject to
                                // onFailure.
                                if (responseObj.getString("status_code").equals("200")) {
                                    callback.onJsonResponse(url, m);
                                } else {
                                    callback.onFailure(request, responseObj);
                                }
                            }
                        } catch (ClientProtocolException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onFailure(request, e);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onFailure(request, e);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onFailure(request, e);
                            }
                        } finally {
                            // Each upload creates its own client, so its connection manager is
                            // shut down after every attempt, whether it succeeded or failed.
                            client.getConnectionManager().shutdown();
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            // Catches failures while the request is prepared on the calling thread; errors on the
            // worker thread are handled inside run.
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(request, e);
            }
        }
    }

}
