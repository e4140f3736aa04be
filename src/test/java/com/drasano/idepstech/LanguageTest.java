package com.drasano.idepstech;

import com.drasano.idepstech.utils.MultiLanguageUtil;
import com.torrelin.baselib.SPHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class LanguageTest extends AppTestBase {
    private final Locale systemLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(systemLocale);
    }

    @Test
    public void savedLanguageIsAppliedAndAChangeRecreatesScreens() {
        SPHelper.getInstance().setLanguage(1);
        ActivityController<RegisterActivity> register = Robolectric.buildActivity(RegisterActivity.class).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RegisterActivity before = register.get();
        assertEquals(Locale.SIMPLIFIED_CHINESE, language(before));
        assertEquals(Locale.SIMPLIFIED_CHINESE, language(main));

        MultiLanguageUtil.changeLanguage(before, "English");
        idle(0);
        assertEquals(0, SPHelper.getInstance().getLanguage());
        assertNotSame(before, register.get());
        assertEquals(Locale.ENGLISH, language(register.get()));
        assertTrue(main.isFinishing());
    }

    private static Locale language(android.app.Activity activity) {
        return activity.getResources().getConfiguration().getLocales().get(0);
    }
}
