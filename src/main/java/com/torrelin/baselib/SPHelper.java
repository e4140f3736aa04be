package com.torrelin.baselib;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;

/**
 * App settings kept in one SharedPreferences file. init must run before any getter or setter.
 */
public class SPHelper {

    private static final String SP_NAME = "base_lib_sp";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_CONNECT_TYPE = "connect_type";
    private static final String KEY_MOLINK_DEVICE = "molink_device";
    private static final String KEY_DEVICE_MODEL = "device_model";
    private static final String KEY_AUDIO_ENABLE = "audio_enable";
    private static final String KEY_REG_ID = "reg_id";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_LANGUAGE = "language";

    private static volatile SPHelper instance;
    private SharedPreferences sp;

    private SPHelper() {
    }

    public static SPHelper getInstance() {
        if (instance == null) {
            synchronized (SPHelper.class) {
                if (instance == null) {
                    instance = new SPHelper();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null when no e-mail has been registered.
     */
    public String getEmail() {
        return sp.getString(KEY_EMAIL, null);
    }

    public void setEmail(String email) {
        sp.edit().putString(KEY_EMAIL, email).apply();
    }

    /**
     * -1 unset, 0 Wi-Fi, 1 USB.
     */
    public int getConnectType() {
        return sp.getInt(KEY_CONNECT_TYPE, -1);
    }

    public void setConnectType(int type) {
        sp.edit().putInt(KEY_CONNECT_TYPE, type).apply();
    }

    /**
     * Whether the last Wi-Fi camera connected was a MoLink one.
     */
    public void setMoLinkDevice(boolean isMoLink) {
        sp.edit().putBoolean(KEY_MOLINK_DEVICE, isMoLink).apply();
    }

    public boolean isLastMoLinkDevice() {
        return sp.getBoolean(KEY_MOLINK_DEVICE, false);
    }

    /**
     * The last camera's model and its supported sizes, as text.
     */
    public void setDeviceModel(String model) {
        sp.edit().putString(KEY_DEVICE_MODEL, model).apply();
    }

    /**
     * Whether the last USB camera offers audio.
     */
    public void setAudioEnable(boolean enable) {
        sp.edit().putBoolean(KEY_AUDIO_ENABLE, enable).apply();
    }

    /**
     * The registration id from the back-end; null before registration.
     */
    public String getID() {
        return sp.getString(KEY_REG_ID, null);
    }

    public void setID(String id) {
        sp.edit().putString(KEY_REG_ID, id).apply();
    }

    /**
     * The stored token, or null when none is stored.
     */
    public Token getToken() {
        String json = sp.getString(KEY_TOKEN, null);
        return json == null ? null : JSON.parseObject(json, Token.class);
    }

    /**
     * Stores the token as JSON.
     */
    public void setToken(Token token) {
        sp.edit().putString(KEY_TOKEN, JSON.toJSONString(token)).apply();
    }

    /**
     * Index into MultiLanguageUtil.getSupportLanguages(); -1 follows the system.
     */
    public int getLanguage() {
        return sp.getInt(KEY_LANGUAGE, -1);
    }

    public void setLanguage(int language) {
        sp.edit().putInt(KEY_LANGUAGE, language).apply();
    }
}
