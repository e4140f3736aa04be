// Stand-in for the toast wrapper library: warnings, successes and failures shown as plain Android Toasts.
package com.hjq.xtoast;

import android.content.Context;
import android.widget.Toast;

public class MyToast {

    public static void showWarn(Context context, String msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showSucceed(Context context, String msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showFail(Context context, String msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    /** Toasts only come short (about 2 s) or long (about 3.5 s); the nearer one is used. */
    public static void showWarnWithTime(Context context, String msg, int durationMs) {
        show(context, msg, durationMs > 2750 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    private static void show(Context context, String msg, int duration) {
        Toast.makeText(context, msg, duration).show();
    }
}
