/*
 * Keeps the application context and the chosen device type in static fields that the other helpers
 * read, so setContext must run before findContactName or getCacheRoot, and setDeviceType before
 * the two band-name getters. getInt, getLong, getFloat and getString pull typed values out of maps
 * such as those JsonMapper builds, falling back to 0 or null instead of throwing. The rest are
 * standalone chores: hashing a password, checking email text, looking up a contact, converting dp,
 * writing cache files and cropping a bitmap to a circle.
 */
package com.tortavia.clingsdk.base;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Patterns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Static helpers of the SDK: the application context, the device type chosen by the app, typed
 * reads from the cloud's maps, and small Android chores.
 */
public abstract class AndroidUtils {

    private static final String TAG = AndroidUtils.class.getSimpleName();
    /**
     * Only this value selects the band; deviceType starts at 0, so both name getters return null
     * until setDeviceType(1) is called.
     */
    private static final int DEVICE_TYPE_BAND = 1;
    /**
     * Stricter than the platform pattern: a local part of word characters, dots, plus signs and
     * hyphens, then a domain that needs at least one dot-separated label after the first, so a
     * host with no dot fails.
     */
    private static final Pattern EMAIL_FORMAT = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    /**
     * Null until setContext runs; findContactName and getCacheRoot dereference it.
     */
    private static Context context;
    private static int deviceType;

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }

    public static void setDeviceType(int type) {
        deviceType = type;
    }

    /**
     * The name the chosen kind of band advertises with, or null when no known kind is chosen.
     */
    public static String getDeviceNamePrefix() {
        return deviceType == DEVICE_TYPE_BAND ? "CLING" : null;
    }

    /**
     * The firmware family of the chosen kind of band, as the cloud names it.
     */
    public static String getAppType() {
        return deviceType == DEVICE_TYPE_BAND ? "cling_band" : null;
    }

    /**
     * Numbers are truncated by intValue, and strings are parsed as double and then cast, so 3.9 or
     * "3.9" give 3 and "1e3" gives 1000. A null map, a missing key, another type or an unparsable
     * string gives 0, and the unparsable string also logs a warning.
     */
    public static int getInt(Map<String, Object> map, String key) {
        Object value = (map != null) ? map.get(key) : null;
        if (value instanceof Number) {
            return ((Number) value).intValue();
        } else if (value instanceof String) {
            try {
                return (int) Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                ClingLog.logWarning(TAG, "not a number: %s=%s", key, value);
            }
        }
        return 0;
    }

    /**
     * Same rules as getInt over the long range, so "12.8" gives 12.
     */
    public static long getLong(Map<String, Object> map, String key) {
        Object value = (map != null) ? map.get(key) : null;
        if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof String) {
            try {
                return (long) Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                ClingLog.logWarning(TAG, "not a number: %s=%s", key, value);
            }
        }
        return 0;
    }

    /**
     * Boxed but never null here: missing or unparsable values give 0f.
     */
    public static Float getFloat(Map<String, Object> map, String key) {
        Object value = (map != null) ? map.get(key) : null;
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        } else if (value instanceof String) {
            try {
                return Float.parseFloat((String) value);
            } catch (NumberFormatException e) {
                ClingLog.logWarning(TAG, "not a number: %s=%s", key, value);
            }
        }
        return 0f;
    }

    /**
     * Any non-null value is turned into text by its toString, so a Number 5 comes back as "5";
     * only a missing key or a null map gives null.
     */
    public static String getString(Map<String, Object> map, String key) {
        Object value = (map != null) ? map.get(key) : null;
        return (value != null) ? value.toString() : null;
    }

    public static String intToString(int value) {
        return String.valueOf(value);
    }

    public static String getSportTypeName(int sportType) {
        return String.format(Locale.US, "sport%d", sportType);
    }

    /**
     * The password as the cloud stores it: the lowercase hex MD5 of its UTF-8 bytes.
     */
    public static String encodePassword(String password) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest(password.getBytes(StandardCharsets.UTF_8))) {
                // %02x on a signed byte prints its unsigned value, so -1 gives "ff" and 10 gives
                // "0a", keeping every byte at two digits and the 16-byte digest at 32 characters.
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is required on every Java platform, so this only wraps a checked exception that
            // is not expected to occur.
            throw new IllegalStateException(e);
        }
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidEmailFormat(String email) {
        return email != null && EMAIL_FORMAT.matcher(email).matches();
    }

    /**
     * The contact's display name for a phone number, or null when no contact has it.
     */
    public static String findContactName(String phoneNumber) {
        String name = null;
        // Uri.encode escapes characters such as '+' and spaces so the number stays a single path
        // segment of the lookup URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            // Only the first matching contact is used when several share the number.
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            // Closed whether or not a row was found; a null cursor leaves name null.
            cursor.close();
        }
        return name;
    }

    public static int dpToPx(int dp) {
        // Uses the system display density, so with density 1.5, 15 dp is 22.5 and rounds to 23 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static String getCacheRoot() {
        // Ends in the separator so callers can append a file name directly.
        return context.getCacheDir().getAbsolutePath() + File.separator;
    }

    public static void writeCacheFile(String path, byte[] data) {
        // Creates or overwrites the file; failures are logged and swallowed, so the caller cannot
        // tell whether the write happened.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        } catch (IOException e) {
            ClingLog.logError(TAG, "writeCacheFile(%s): %s", path, e.getMessage());
        }
    }

    /**
     * The largest centred circle of the bitmap, or null for no bitmap.
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // The circle's diameter is the shorter side, so a 200 by 100 bitmap gives a 100 by 100
        // output.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Canvas canvas = new Canvas(output);
        // Shifts by half the cropped excess, -50 and 0 in that example, so the source centre (100,
        // 50) lands at the output centre (50, 50).
        canvas.translate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        paint.setShader(shader);
        // Drawn in source coordinates because of the translation; pixels outside the circle stay
        // transparent in the ARGB_8888 output.
        canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, size / 2f, paint);
        return output;
    }
}
