/*
 * Receives the outcome of a Request: a parsed JSON map or a raw HTTP response keyed by URL, or
 * success and failure keyed by request.
 */
package com.tortavia.clingsdk.network;

import java.util.HashMap;

import org.apache.http.HttpResponse;

/**
 * Response interface
 */
public interface ResponseCallback {
    @Deprecated
    public void onMessage(String msg1, String msg2);

    public boolean onJsonResponse(String url, HashMap<String, Object> response);

    public boolean onRawResponse(String url, HttpResponse response);

    public void onSuccess(Request request, Object status);

    public void onFailure(Request request, Object error);
}
