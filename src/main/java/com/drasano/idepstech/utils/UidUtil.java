package com.drasano.idepstech.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.drasano.http.OnResultListener;

import java.util.UUID;

/**
 * A stable id for this install: a random UUID made on first use and kept in preferences.
 */
public class UidUtil {

    private static final String PREFS_NAME = "uid";
    private static final String KEY_UID = "uid";

    /**
     * Answers on the calling thread.
     */
    public void getUid(Context context, OnResultListener<String> listener) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uid = sp.getString(KEY_UID, null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            sp.edit().putString(KEY_UID, uid).apply();
        }
        listener.onSuccess(uid);
    }
}
