package com.torrelin.baselib.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * App and phone details for reports.
 */
public class PhoneUtils {

    // The "language code" sent to the server is the international calling code of the locale's
    // country (e.g. CN 86, US 1, DE 49); -1 when the country is not in this table.
    private static final Map<String, Integer> CALLING_CODES = new HashMap<>();

    static {
        CALLING_CODES.put("US", 1);
        CALLING_CODES.put("CA", 1);
        CALLING_CODES.put("RU", 7);
        CALLING_CODES.put("NL", 31);
        CALLING_CODES.put("FR", 33);
        CALLING_CODES.put("ES", 34);
        CALLING_CODES.put("IT", 39);
        CALLING_CODES.put("GB", 44);
        CALLING_CODES.put("DE", 49);
        CALLING_CODES.put("BR", 55);
        CALLING_CODES.put("AU", 61);
        CALLING_CODES.put("JP", 81);
        CALLING_CODES.put("KR", 82);
        CALLING_CODES.put("CN", 86);
        CALLING_CODES.put("IN", 91);
        CALLING_CODES.put("PT", 351);
        CALLING_CODES.put("HK", 852);
        CALLING_CODES.put("TW", 886);
    }

    public static String getAppName(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    /**
     * The manifest versionName.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DDLog.e("version name: " + e.getMessage());
            return "";
        }
    }

    public static int getCountryCallingCode(Context context) {
        Integer code = CALLING_CODES.get(context.getResources().getConfiguration().locale.getCountry());
        return code == null ? -1 : code;
    }
}
