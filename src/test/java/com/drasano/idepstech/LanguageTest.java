/*
 * Sets the saved language to 1, then builds the register and main screens in Robolectric. It
 * checks that each screen's first configured locale is simplified Chinese and that a button and a
 * tab show Chinese text. The default JVM locale is captured per test instance and put back
 * afterwards, so a locale changed during the test does not carry into later tests.
 */
package com.drasano.idepstech;

import android.widget.TextView;

import com.torrelin.baselib.SPHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

/** The saved language is applied to each screen as it starts (a change is tried in SettingsHelpTest). */
public class LanguageTest extends AppTestBase {
    /**
     * JUnit creates a new instance for each test, so this holds the default as it was just before
     * that test ran.
     */
    private final Locale systemLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(systemLocale);
    }

    @Test
    public void savedChineseIsAppliedAndScreensShowChineseTexts() {
        // Value 1 is the setting this test expects to map to Locale.SIMPLIFIED_CHINESE.
        SPHelper.getInstance().setLanguage(1);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Locale.SIMPLIFIED_CHINESE, language(register));
        assertEquals(Locale.SIMPLIFIED_CHINESE, language(main));
        assertEquals("进入", ((TextView) register.findViewById(R.id.btn_enter)).getText().toString());
        assertEquals("设备", ((TextView) main.findViewById(R.id.tv_device)).getText().toString());
    }

    /**
     * Reads the first entry of the activity's configured locale list, which is the locale its
     * resources resolve strings against.
     */
    private static Locale language(android.app.Activity activity) {
        return activity.getResources().getConfiguration().getLocales().get(0);
    }
}
