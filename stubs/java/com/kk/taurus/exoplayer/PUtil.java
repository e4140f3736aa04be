// Stand-in for the player framework demo's screen helpers.
package com.kk.taurus.exoplayer;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class PUtil {

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenW(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** True when the activity is the top one of the app's front task. */
    public static boolean isTopActivity(Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
                && activity.getComponentName().equals(tasks.get(0).topActivity);
    }
}
