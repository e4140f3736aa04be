/*
 * Runs the runtime-permission flow for one activity. check() requests whatever in PERMISSIONS is
 * still missing. The activity must pass its permission and activity results on to onRequestResult
 * and onActivityResult. Each step rereads the live grant state before telling the listener, and a
 * refusal sends the user to the app's settings page instead of asking again.
 */
package com.drasano.idepstech.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.torrelin.baselib.utils.DDLog;

import java.util.ArrayList;

/**
 * Asks for the runtime permissions the app needs. When the user refuses, the app's system
 * settings page is opened; the listener hears once everything is granted.
 */
public class PermissionUtil {

    /**
     * Both codes tag this class's own requests. The result methods ignore every other code, so
     * results the activity forwards for its other requests pass through untouched.
     */
    private static final int REQUEST_CODE_PERMISSION = 1101;
    private static final int REQUEST_CODE_SETTINGS = 1102;

    /**
     * Every entry is checked on each call. Adding one here makes check() request it and keeps
     * isAllPermissionGrant() false until it is granted.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    private final Activity activity;
    private final OnPermissionResultListener listener;

    public PermissionUtil(Activity activity, OnPermissionResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public boolean isAllPermissionGrant() {
        return getMissingPermissions().isEmpty();
    }

    private ArrayList<String> getMissingPermissions() {
        ArrayList<String> missing = new ArrayList<>();
        // Before Android 6.0 (API 23) permissions are granted at install, so the list stays empty
        // and check() notifies at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return missing;
        }
        for (String permission : PERMISSIONS) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /**
     * Requests whatever is still missing; with nothing missing the listener hears at once.
     */
    public void check() {
        ArrayList<String> missing = getMissingPermissions();
        if (missing.isEmpty()) {
            notifyAllAgree();
            return;
        }
        // This returns at once. The answer arrives later in the activity's
        // onRequestPermissionsResult, which has to call onRequestResult.
        activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE_PERMISSION);
    }

    public void onRequestResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE_PERMISSION) {
            return;
        }
        // The grant state is read afresh instead of from grantResults, which only covers the
        // permissions just requested.
        if (isAllPermissionGrant()) {
            notifyAllAgree();
        } else {
            DDLog.w("permission refused, opening app settings");
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivityForResult(intent, REQUEST_CODE_SETTINGS);
        }
    }

    /**
     * Back from the settings page: the listener hears only when everything is granted now.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are not read; only the live grant state decides. If anything is
        // still missing, nothing further happens here.
        if (requestCode == REQUEST_CODE_SETTINGS && isAllPermissionGrant()) {
            notifyAllAgree();
        }
    }

    private void notifyAllAgree() {
        listener.onPermissionAllAgree();
    }

    public interface OnPermissionResultListener {
        void onPermissionAllAgree();
    }
}
