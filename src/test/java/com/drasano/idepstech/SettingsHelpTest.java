/*
 * Drives the settings and help screens under Robolectric and checks the dialogs, started intents,
 * stored preferences and cache files they produce. The settings test clicks each row in turn and
 * reads the help type of every started intent through helpType, then picks a language and expects
 * the activity to be rebuilt. The help test calls openHelp once per type, connect type and
 * language, and each call first empties the cache so the one file found there names the asset
 * chosen.
 */
package com.drasano.idepstech;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drasano.idepstech.view.ToWifiSettingDialog;
import com.torrelin.baselib.SPHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings (language, help, agreement links, Wi-Fi setting dialog) and the Help screen. */
public class SettingsHelpTest extends AppTestBase {
    /**
     * JUnit makes a new instance for each test method, so this holds the locale in force before
     * the current test and restoreLocale puts it back.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void settingsRowsOpenHelpAgreementsWifiDialogAndChangeLanguage() {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();

        settings.findViewById(R.id.tv_wifi_connect).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ToWifiSettingDialog && dialog.isShowing());
        dialog.dismiss();

        // The help row starts help type 0, and the two links inside the agreement text start types
        // 1 and 2, in the order getSpans returns them.
        settings.findViewById(R.id.tv_help).performClick();
        assertEquals(0, helpType(shadowOf(settings).getNextStartedActivity()));
        TextView agreement = settings.findViewById(R.id.tv_agreement);
        ClickableSpan[] links = ((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class);
        links[0].onClick(agreement);
        assertEquals(1, helpType(shadowOf(settings).getNextStartedActivity()));
        links[1].onClick(agreement);
        assertEquals(2, helpType(shadowOf(settings).getNextStartedActivity()));

        settings.findViewById(R.id.tv_language).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_selector);
        // Item position 1 must store language 1 and rebuild the settings screen, so
        // controller.get() then returns a new activity whose language row shows the Chinese label.
        list.performItemClick(null, 1, 1);
        idle(10);
        assertEquals(1, SPHelper.getInstance().getLanguage());
        assertNotSame(settings, controller.get());
        assertEquals("简体中文", ((TextView) controller.get().findViewById(R.id.tv_language)).getText().toString());
    }

    @Test
    public void helpOpensThePdfForTypeLanguageAndConnectTypeAndSwitchesQuestions() throws Exception {
        // With the default connect type and language, type 0 opens the Wi-Fi help in English and
        // types 1 to 3 open the privacy, user agreement and register files.
        HelpActivity help = openHelp(0, "sansisco_wifi_help_en.pdf");
        openHelp(1, "sansisco_privacy_en.pdf");
        openHelp(2, "sansisco_user_protocol_en.pdf");
        openHelp(3, "sansisco_register_en.pdf");
        // Connect type 1 turns type 0 into the USB help, and language 1 then moves both help and
        // register to the Chinese files.
        SPHelper.getInstance().setConnectType(1);
        openHelp(0, "sansisco_usb_help_en.pdf");
        SPHelper.getInstance().setLanguage(1);
        openHelp(0, "sansisco_usb_help_ch.pdf");
        openHelp(3, "sansisco_register_cn.pdf");

        TextView answer = help.findViewById(R.id.tv_question_explain1);
        View second = help.findViewById(R.id.layout_explain2);
        // Question 2 or 3 puts its answer in the first text and hides the second block with
        // INVISIBLE, which keeps its space; question 1 restores answer 1_1 and shows the block.
        help.findViewById(R.id.tv_question2).performClick();
        assertEquals(help.getString(R.string.txt_help_answer_2), answer.getText().toString());
        assertEquals(View.INVISIBLE, second.getVisibility());
        help.findViewById(R.id.tv_question3).performClick();
        assertEquals(help.getString(R.string.txt_help_answer_3), answer.getText().toString());
        help.findViewById(R.id.tv_question1).performClick();
        assertEquals(help.getString(R.string.txt_help_answer_1_1), answer.getText().toString());
        assertEquals(View.VISIBLE, second.getVisibility());
    }

    /**
     * Fails unless the intent targets HelpActivity; a missing extra gives -1, which matches none
     * of the expected types.
     */
    private static int helpType(Intent intent) {
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getIntExtra("type", -1);
    }

    /** The viewer copies the chosen asset to the cache before its (absent) native part opens it. */
    private HelpActivity openHelp(int type, String asset) throws Exception {
        for (File f : app.getCacheDir().listFiles()) {
            f.delete();
        }
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
                new Intent(app, HelpActivity.class).putExtra("type", type)).setup().get();
        // At most 100 rounds of looper time plus a 20 ms sleep, about 2 s of real time, ending as
        // soon as any file appears in the cache.
        for (int i = 0; i < 100 && app.getCacheDir().list().length == 0; i++) {
            idle(20);
            Thread.sleep(20);
        }
        // The cache must hold exactly one file, named after the asset with -pdfview.pdf appended,
        // so a second copy or a different asset fails.
        assertEquals(Arrays.asList(asset + "-pdfview.pdf"), Arrays.asList(app.getCacheDir().list()));
        return help;
    }
}
