/*
 * Reads the app's own manifest through PackageManager to find the FileProvider authority, and sets
 * a flag inside the framework's ActivityThread by reflection. Both helpers log any failure through
 * DDLog and carry on.
 */
package com.torrelin.baselib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * App-level setup helpers.
 */
public class CommonUtil {

    /**
     * The authority of the FileProvider declared in the manifest, or null when none is declared.
     */
    public static String getFileProviderAuthority(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
            // providers is null when the package declares no providers.
            if (info.providers != null) {
                for (ProviderInfo provider : info.providers) {
                    // Only an entry whose class name is exactly androidx FileProvider counts, so a
                    // subclass does not match. The first match wins.
                    if (FileProvider.class.getName().equals(provider.name)) {
                        return provider.authority;
                    }
                }
            }
        } catch (Exception e) {
            DDLog.e("provider authority: " + e.getMessage());
        }
        return null;
    }

    /**
     * Marks the hidden-API warning as already shown, so Android 9 shows no warning dialog.
     */
    public static void closeAndroidPDialog() {
        try {
            Class<?> cls = Class.forName("android.app.ActivityThread");
            Method current = cls.getDeclaredMethod("currentActivityThread");
            current.setAccessible(true);
            // A null receiver works here because currentActivityThread is static.
            Object activityThread = current.invoke(null);
            Field field = cls.getDeclaredField("mHiddenApiWarningShown");
            field.setAccessible(true);
            field.setBoolean(activityThread, true);
        } catch (Throwable e) {
            DDLog.w("close P dialog: " + e);
        }
    }
}
