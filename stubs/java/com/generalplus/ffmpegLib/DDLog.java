// Stand-in for the native video library's log helper: writes to android.util.Log.
package com.generalplus.ffmpegLib;

import android.util.Log;

public class DDLog {

    private static final String TAG = "ffmpegLib";

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
