/*
 * Builds parameter maps for account, profile, data and version requests and queues them as named
 * Request objects on a ClingNetWorkService. Every call goes through sendRequest and addRequest.
 * Calls that need the current user read its member id from ClingDataManager and send nothing when
 * that id is not positive. defaultCallback chains the login flow: an email-login response triggers
 * an access-token request, and that response stores the token and triggers a profile request, each
 * step reusing the same callback.
 */
package com.tortavia.clingsdk.network;

import android.annotation.SuppressLint;

import com.tortavia.clingsdk.base.AndroidUtils;
import com.tortavia.clingsdk.base.ClingDataManager;
import com.tortavia.clingsdk.base.ClingLog;
import com.tortavia.clingsdk.base.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.model.UserProfile;
import com.tortavia.clingsdk.model.UserProfileModel;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Wraps requests to the ClingNetWorkService.
*/
@SuppressLint("DefaultLocale")
public class ApiClient {
	private static final String TAG = ApiClient.class.getSimpleName();
	protected ClingNetWorkService service = null;

	/**
	 * Only onJsonResponse does any work. It dispatches on the response URL prefix and returns true
	 * for every URL, including ones it does not recognise.
	 */
	protected ResponseCallback defaultCallback = new ResponseCallback() {
		@Override
		public void onSuccess(Request request, Object status) {

		}

		@Override
		@Deprecated
		public void onMessage(String msg1, String msg2) {
		}

		@Override
		public boolean onJsonResponse(String url, HashMap<String, Object> response) {
			// Stores the returned user id first, because requestUserData builds the later profile
			// request from that id and sends nothing while it is not positive. The userid value
			// must be an Integer for the cast to unbox. deviceId receives the request token.
			if (url.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/email/login")) {
				Map<String, Object> map = (Map<String, Object>)response.get("data");
				String requestToken = (String)map.get("request_token");
				int userId = (int)map.get("userid");
				ClingDataManager.getInstance().getUserProfile().mMemberId = userId;
				ClingDataManager.getInstance().deviceId = requestToken;
				requestAccessToken(requestToken, this);
			} else if (url.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/token")) {
				Map<String, Object> data = (Map<String, Object>)response.get("data");
				String accessToken = (String)data.get("access_token");

				// The access token is persisted and kept in memory before the profile request is
				// queued. The logged-in flag is set right after queuing, without waiting for the
				// profile response.
				ClingSharedPreferenceUtil.getInstance().setAccessToken(accessToken);
				ClingDataManager.getInstance().deviceToken = accessToken;

				getUserProfile(this);
				ClingSharedPreferenceUtil.getInstance().setLoggedIn(true);

			} else if (url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {
			}
			return true;
		}

		@Override
		public boolean onRawResponse(String url, HttpResponse response) {
			return false;
		}

		@Override
		public void onFailure(Request request, Object error) {

		}
	};

	public ApiClient(ClingNetWorkService service) {
		ClingLog.enableTag(TAG);
        setService(service);
	}

	/**
	 * The sign-out request is queued only when a member id is known, but the logout broadcast is
	 * posted whenever a service is set.
	 */
	private void performSignOut(ResponseCallback callback){
		requestUserDataDefault("signOutRequest", callback);
        //broadcast
		if(service != null) service.postLogoutBroadcast();
	}

    /**
     * Nothing is queued, and the callback is never called, when no member id is set. The user id
     * goes as a string and the minute bounds as boxed longs.
     */
    public void fetchMinuteData(long startUtcMinute, long endUtcMinute, ResponseCallback callback) {
        UserProfileModel me = ClingDataManager.getInstance().getUserProfile();
        if (me.mMemberId > 0) {
            Map<String, Object> map = new HashMap<>();
            map.put("userid", String.valueOf(me.mMemberId));
            map.put("startutcminute", startUtcMinute);
            map.put("endutcminute", endUtcMinute);
            sendRequest("fetchMinuterData", map, callback);
        }
    }

    public void setUserProfile(UserProfile stUPM, ResponseCallback callback) {
        ClingLog.logDebugInfo(TAG, "setUserProfile() entered");
		if (stUPM != null) {
            sendRequest("setUserProfile", stUPM.toUploadMap(), callback);
		}
    }

	public void setService(ClingNetWorkService service) {
		this.service = service;
	}

	/**
	 * Without a service the request is dropped. Exceptions from the service are printed and are
	 * not passed to the request's callback.
	 */
	protected void addRequest(Request request) {
		if (service != null)
			try {
				service.addRequest(request);
			} catch (Exception e) {
				e.printStackTrace();
			}
		
	}
	
	public void signOut(ResponseCallback callback){
		performSignOut(callback);
	}

	/**
	 * friendUserId is added only when positive, so the -1 passed by requestUserDataDefault leaves
	 * it out. userid is sent as a string while frienduserid is sent as an Integer.
	 */
	public void requestUserData(String name, int friendUserId, ResponseCallback callback) {
		int userId = ClingDataManager.getInstance().getUserProfile().mMemberId;

		ClingLog.logDebugInfo(TAG, "requestUserData() user id = %d", userId);
		if (userId > 0) {
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("userid", String.valueOf(userId));
			if (friendUserId > 0)
				params.put("frienduserid", friendUserId);
			sendRequest(name, params, callback);
		}
	}

	public void requestUserDataDefault(String name, ResponseCallback callback) {
		requestUserData(name, -1, callback);
	}
	
	/**
	 * The password is passed through AndroidUtils.encodePassword before it is sent; mac_address
	 * carries a fixed string rather than a value read from the device.
	 */
	public void signIn(String username, String password, ResponseCallback callback) {
        Map<String,Object> params = new HashMap<>();
		params.put("type", "login");
		params.put("username", username);
		params.put("password", AndroidUtils.encodePassword(password));
		params.put("mac_address", "02-00-00-00-00-00");
		sendRequest("signInRequest",params, callback);
	}
	
	/**
	 * A null name or a null params map drops the request silently, with no callback.
	 */
	public  void sendRequest(String name,Map<String,Object> params, ResponseCallback callback) {
		if (name != null && params != null) {
			addRequest(new Request(name, params, callback));
		}
	}
	
	/**
	 * Returns true once the request has been handed to sendRequest, which happens when the
	 * username passes either email check; otherwise it returns false without calling the callback.
	 * AccountCreateMethod is included only when it is given.
	 */
	public boolean signUp(String username,String password,String accountCreateMethod,ResponseCallback callback) {
        boolean isValidEmail = AndroidUtils.isValidEmail(username) || AndroidUtils.isValidEmailFormat(username);

        if (isValidEmail) {
            Map<String,Object> params = new HashMap<>();
            params.put("type", "signup");
            params.put("username", username);
            params.put("password", AndroidUtils.encodePassword(password));
            params.put("mac_address", "02-00-00-00-00-00");
            if (accountCreateMethod != null) {
                params.put("AccountCreateMethod",accountCreateMethod);
            }
            sendRequest("signUpRequest", params,callback);
            return true;
        } else {
            ClingLog.logDebugInfo(TAG, "Not valid email address");
        }

        return false;
	}

	public void getUserProfile(ResponseCallback callback) {
        ClingLog.logDebugInfo(TAG, "getUserProfile() entered");
        requestUserDataDefault("getUserProfile", callback);
	}
	
	public void requestAccessToken(String token,ResponseCallback callback) {
        ClingLog.logDebugInfo(TAG, "requestAccessToken()");
		Map<String,Object> params = new HashMap<>();
		params.put("request_token", token);
		sendRequest("getAccessToken",params,callback);
	}

	/**
	 * Skipped entirely when the app type is null or empty. The user id is formatted with the
	 * default locale, which the class-level lint suppression permits.
	 */
	public void getLatestVersion(ResponseCallback callback) {
        String type = AndroidUtils.getAppType();
        if (type != null && type.length() > 0) {
            Map<String, Object> params = new HashMap<>();
            params.put("userid", String.format("%d", ClingDataManager.getInstance().getUserProfile().mMemberId));
            params.put("type", type);
            sendRequest("getLatestVersion", params, callback);
        }
	}

}
