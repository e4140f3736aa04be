/*
 * Tracks live activities through the lifecycle callbacks: each activity is added when created and
 * removed when destroyed, so the stack fills only after this object is registered for the
 * application's lifecycle callbacks. exitApp works on a copy from the top down.
 */
package com.drasano.idepstech.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Stack;

/**
 * Keeps every live activity of the app, oldest first, so the app can be left from anywhere.
 */
public class ActivityController implements Application.ActivityLifecycleCallbacks {

    private static volatile ActivityController instance;

    private final Stack<Activity> activityStack = new Stack<>();

    private ActivityController() {
    }

    public static ActivityController getInstance() {
        if (instance == null) {
            synchronized (ActivityController.class) {
                if (instance == null) {
                    instance = new ActivityController();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the live stack itself, not a copy, so callers see and can change the tracked set.
     */
    public Stack<Activity> getActivityStack() {
        return activityStack;
    }

    /**
     * Finishes every tracked activity, newest first.
     */
    public void exitApp() {
        // A copy is walked, because finishing may remove entries from the stack.
        Stack<Activity> copy = new Stack<>();
        copy.addAll(activityStack);
        while (!copy.isEmpty()) {
            Activity activity = copy.pop();
            // Activities already finishing are skipped rather than finished twice.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activityStack.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // remove drops the first matching entry; an activity not in the stack leaves it unchanged.
        activityStack.remove(activity);
    }
}
