package com.pelvano.bluetooth.utils;

import android.util.Log;

/**
 * SDK log, written through android.util.Log.
 */
public class LogSDK {

    public static void e(String tag, String text) {
        Log.e(tag, text);
    }

    public static void i(String tag, String text) {
        Log.i(tag, text);
    }

    public static void d(String tag, String text) {
        Log.d(tag, text);
    }

    /**
     * Bluetooth log, written only while isShow is true.
     */
    public static void e_blue(String tag, String text, boolean isShow) {
        if (isShow) {
            Log.e(tag, text);
        }
    }
}
