/*
 * Sends messages to android.util.Log under the fixed tag "DDLog" at debug, info, warning or error
 * level.
 */
package com.torrelin.baselib.utils;

import android.util.Log;

/**
 * App-wide logging under one tag.
 */
public class DDLog {

    private static final String TAG = "DDLog";

    public static void d(String msg) {
        // String.valueOf turns a null message into "null".
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
