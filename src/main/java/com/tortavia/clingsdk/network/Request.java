/*
 * Describes one queued network call: its name and parameters, the callback to notify, and fields
 * such as url, status and flags that other code fills in; uploadPicture, for example, sets url.
 */
package com.tortavia.clingsdk.network;

import android.graphics.Bitmap;

import java.util.Map;

/**
 * Network service Request
 */
public class Request {
	private static String TAG = Request.class.getSimpleName();
	public String name;
	public String url;
	public Map<String,Object> params;
	public int status;
	public int flags;
	public ResponseCallback callback;
	public Bitmap bitmap;
	
	public Request() {
		status = 0;
		flags = 0;
	}
	
	public Request(String name,Map<String,Object> params, ResponseCallback callback) {
		this.name = name;
		this.params = params;
		this.status = 0;
		if (callback != null)
			setCallback(callback);
	}
	
	public void setCallback(ResponseCallback callback) {
		this.callback = callback;
	}
	

}
