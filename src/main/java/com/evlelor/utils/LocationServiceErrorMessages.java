/*
 * Maps a Google Play services ConnectionResult error code to a user-facing message from the app's
 * string resources. getErrorString is static and the private constructor blocks instances, so
 * callers reach it only through the class. Each listed code selects one resource string, and any
 * other code, including SUCCESS, falls through to a generic unknown-error message.
 */
package com.evlelor.utils;

import android.content.Context;
import android.content.res.Resources;

import com.evlelor.main.R;
import com.google.android.gms.common.ConnectionResult;

/**  @file LocationServiceErrorMessages.java
 *   @brief 에러 메세지 처리하는 클래스
 */
public class LocationServiceErrorMessages {

    /**
     * private constructor
     */
    private LocationServiceErrorMessages() {
    }

    /**
     * ConnectionResult 에러 코드에 맞는 메세지 문자열을 돌려준다
     */
    public static String getErrorString(Context mContext, int errorCode) {
        String errorString;
        // Messages come from the given context's resources, so they follow that context's locale;
        // a null context throws here.
        Resources mResources = mContext.getResources();
        // Case labels are allowed because ConnectionResult codes are compile-time int constants;
        // for example, NETWORK_ERROR yields the connection_error_network string.
        switch (errorCode) {
            case ConnectionResult.DEVELOPER_ERROR:
                errorString = mResources.getString(R.string.connection_error_misconfigured);
                break;
            case ConnectionResult.INTERNAL_ERROR:
                errorString = mResources.getString(R.string.connection_error_internal);
                break;
            case ConnectionResult.INVALID_ACCOUNT:
                errorString = mResources.getString(R.string.connection_error_invalid_account);
                break;
            case ConnectionResult.LICENSE_CHECK_FAILED:
                errorString = mResources.getString(R.string.connection_error_license_check_failed);
                break;
            case ConnectionResult.NETWORK_ERROR:
                errorString = mResources.getString(R.string.connection_error_network);
                break;
            // This code gets only a message here; the method starts no resolution flow.
            case ConnectionResult.RESOLUTION_REQUIRED:
                errorString = mResources.getString(R.string.connection_error_needs_resolution);
                break;
            case ConnectionResult.SERVICE_DISABLED:
                errorString = mResources.getString(R.string.connection_error_disabled);
                break;
            case ConnectionResult.SERVICE_INVALID:
                errorString = mResources.getString(R.string.connection_error_invalid);
                break;
            case ConnectionResult.SERVICE_MISSING:
                errorString = mResources.getString(R.string.connection_error_missing);
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                errorString = mResources.getString(R.string.connection_error_outdated);
                break;
            case ConnectionResult.SIGN_IN_REQUIRED:
                errorString = mResources.getString(R.string.connection_error_sign_in_required);
                break;
            // Catches every code not listed above, so no input leaves errorString unassigned.
            default:
                errorString = mResources.getString(R.string.connection_error_unknown);
                break;
        }
        // Each case and the default assign errorString before break, which lets the compiler
        // accept this return.
        return errorString;
    }
}
