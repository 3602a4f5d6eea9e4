/*
 * Tag-filtered wrapper over android.util.Log: a call writes nothing unless its tag was added
 * through enableTag and the static debugEnabled flag is true. logVerbose and logDebugInfo also
 * need ClingSdk.mbEnableDebugMode. Arguments are applied with String.format only when some are
 * passed.
 */
package com.tortavia.clingsdk.base;

import android.util.Log;

import com.tortavia.clingsdk.ClingSdk;

import java.util.HashSet;
import java.util.Set;

public abstract class ClingLog {

	private static String TAG = ClingLog.class.getSimpleName();

    public static boolean debugEnabled = true;

	/**
	 * Starts empty, so each tag stays silent until enableTag adds it.
	 */
	protected static Set<String> enabledTags = new HashSet<String>();

	protected ClingLog() {
	}

	protected static String formatMessage(String message, Object... args) {
		// With no arguments the message is returned untouched, so a '%' in it is not read as a
		// format specifier.
		if (args == null || args.length <= 0) {
			return message;
		}
		return String.format(message, args);
	}

	public static void logVerbose(String tag, String message, Object... args) {
		if (isTagEnabled(tag)) {
			String cMessage = formatMessage(message, args);
            if (ClingSdk.mbEnableDebugMode && debugEnabled) {
                Log.v(tag, cMessage);
            }
		}
	}

    /**
     * Writes the bytes as two-digit hex, 16 per log line at debug level; e.g. 20 bytes give one
     * line of 16 and then one of 4. Only debugEnabled is checked here, not mbEnableDebugMode.
     */
    public static void logHexDump(String tag, byte[] data){
        if (isTagEnabled(tag) && debugEnabled) {
            StringBuilder ss=new StringBuilder();
            for (int i=0; i<data.length; i++){
                ss.append(String.format("%02x ", data[i]));
                if ((i+1)%16==0) {
                    Log.d(tag, ss.toString());
                    ss = new StringBuilder();
                }
            }

            if (ss.length()>0 && debugEnabled)
                Log.d(tag, ss.toString());
        }
    }

	public static boolean isTagEnabled(String tag) {
		// The null check covers enabledTags being set to null from a subclass or this package;
		// enableTag then rebuilds it.
		return enabledTags != null && enabledTags.contains(tag);
	}

	public static void enableTag(String tag) {
		if (enabledTags == null) {
			enabledTags = new HashSet<String>();
		}
		if (!isTagEnabled(tag)) {
			enabledTags.add(tag);
		}
	}

	public static void logDebugInfo(String tag, String message,
			Object... args) {
		if (isTagEnabled(tag)) {
			String cMessage = formatMessage(message, args);
            if (ClingSdk.mbEnableDebugMode && debugEnabled) {
                // Writes at info level like logInfo, but only when the SDK is in debug mode.
                Log.i(tag, cMessage);
            }
		}
	}

	public static void disableTag(String tag) {
		if (isTagEnabled(tag)) {
			enabledTags.remove(tag);
		}
	}

	public static void logInfo(String tag, String message, Object... args) {
		if (isTagEnabled(tag)) {
			String cMessage = formatMessage(message, args);
            if (debugEnabled) {
                Log.i(tag, cMessage);
            }
		}
	}

	public static void logWarning(String tag, String message,
			Object... args) {
		if (isTagEnabled(tag)) {
			String cMessage = formatMessage(message, args);
            if (debugEnabled) {
                Log.w(tag, cMessage);
            }
		}
	}

	public static void logError(String tag, String message, Object... args) {
		if (isTagEnabled(tag)) {
			String cMessage = formatMessage(message, args);
            if (debugEnabled) {
                Log.e(tag, cMessage);
            }
		}
	}

}
