/*
 * Static accessors over the private "spiritlamp" preferences file, which is looked up again on
 * every call. Writes use apply, which updates the in-memory values at once and saves them to disk
 * in the background.
 */
package com.pelvano.bluetooth.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's and the SDK's settings, kept in one SharedPreferences file.
 */
public class SharePreferencesUtils {

    private static final String PREFERENCES_NAME = "spiritlamp";

    public static final String TRUN_ON_TIME = "trun_on_time";
    public static final String TRUN_OFF_TIME = "trun_off_time";
    public static final String TRUN_OFF_ON_SWITCH = "trun_off_on_switch";
    public static final String MAC = "mac";
    public static final String NAME = "name";
    public static final String LANGUAGE = "language";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key was never stored.
     */
    public static String getString(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        // apply makes the value readable at once, so a getString right after returns it even if
        // the disk write is still pending.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        // A key that was never stored reads as false.
        return getPreferences(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }
}
