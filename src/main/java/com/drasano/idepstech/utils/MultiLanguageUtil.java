package com.drasano.idepstech.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.drasano.idepstech.interfaces.OnLanguageChangedListener;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.utils.DDLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The app language. The choice is saved through SPHelper as an index into getSupportLanguages();
 * -1 follows the system language.
 */
public class MultiLanguageUtil {

    /**
     * Display names, in the order the language dialog shows them.
     */
    private static final String[] LANGUAGE_NAMES = {"English", "简体中文"};
    private static final Locale[] LANGUAGE_LOCALES = {Locale.ENGLISH, Locale.SIMPLIFIED_CHINESE};

    private static final List<OnLanguageChangedListener> listeners = new ArrayList<>();

    public static List<String> getSupportLanguages() {
        return new ArrayList<>(Arrays.asList(LANGUAGE_NAMES));
    }

    /**
     * The saved locale, or null when the system language is followed.
     */
    private static Locale getSavedLocale() {
        int index = SPHelper.getInstance().getLanguage();
        if (index >= 0 && index < LANGUAGE_LOCALES.length) {
            return LANGUAGE_LOCALES[index];
        }
        return null;
    }

    /**
     * The context to attach, carrying the saved language.
     */
    public static Context attachBaseContext(Context base) {
        Locale locale = getSavedLocale();
        if (locale == null) {
            return base;
        }
        Locale.setDefault(locale);
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        return base.createConfigurationContext(config);
    }

    /**
     * Applies the saved language to the activity's resources before its views are built.
     */
    public static void onActivityCreate(Activity activity) {
        Locale locale = getSavedLocale();
        if (locale != null) {
            applyLocale(activity, locale);
        }
    }

    private static void applyLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * The display name of the language in use; with no saved choice, the supported language
     * matching the system one (English when none matches).
     */
    public static String getCurLanguage(Context context) {
        int index = SPHelper.getInstance().getLanguage();
        if (index >= 0 && index < LANGUAGE_NAMES.length) {
            return LANGUAGE_NAMES[index];
        }
        String system = Resources.getSystem().getConfiguration().locale.getLanguage();
        for (int i = 0; i < LANGUAGE_LOCALES.length; i++) {
            if (LANGUAGE_LOCALES[i].getLanguage().equals(system)) {
                return LANGUAGE_NAMES[i];
            }
        }
        return LANGUAGE_NAMES[0];
    }

    /**
     * Saves and applies the named language and tells the listeners. Choosing the language already
     * in use changes nothing.
     */
    public static void changeLanguage(Context context, String languageName) {
        int index = Arrays.asList(LANGUAGE_NAMES).indexOf(languageName);
        if (languageName.equals(getCurLanguage(context))) {
            return;
        }
        DDLog.i("change language to " + languageName);
        SPHelper.getInstance().setLanguage(index);
        applyLocale(context, LANGUAGE_LOCALES[index]);
        applyLocale(context.getApplicationContext(), LANGUAGE_LOCALES[index]);
        // A copy is walked, because listeners may remove themselves while recreating.
        for (OnLanguageChangedListener listener : new ArrayList<>(listeners)) {
            listener.onLanguageChanged();
        }
    }

    public static boolean isChinese(Context context) {
        return "zh".equals(context.getResources().getConfiguration().locale.getLanguage());
    }

    public static void addLanguageChangedListener(OnLanguageChangedListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(OnLanguageChangedListener listener) {
        listeners.remove(listener);
    }
}
