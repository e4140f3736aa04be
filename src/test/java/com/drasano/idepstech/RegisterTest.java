/*
 * Walks the registration screen. A malformed email shows a tip and nothing is saved or opened. A
 * valid email clears the tip and switches the logo, but entering is still refused until the
 * agreement is ticked. After that, the email is saved trimmed and the main screen starts. Last,
 * the first clickable span in the agreement text opens the help screen with type 3.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrelin.baselib.SPHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class RegisterTest extends AppTestBase {

    @Test
    public void emailIsCheckedThenSavedAndMainOpens() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        EditText email = register.findViewById(R.id.edit_email);
        View tip = register.findViewById(R.id.tv_email_tip);
        ImageView logo = register.findViewById(R.id.img_logo);
        View enter = register.findViewById(R.id.btn_enter);

        email.setText("not-an-email");
        enter.performClick();
        assertEquals(View.VISIBLE, tip.getVisibility());
        // getNextStartedActivity also removes the intent it returns, so each later call sees only
        // launches made after the previous check.
        assertNull(shadowOf(register).getNextStartedActivity());
        assertNull(SPHelper.getInstance().getEmail());

        email.setText(" user@example.com ");
        // The tip hides as the text changes, before any click, and becomes INVISIBLE, which keeps
        // its layout space.
        assertEquals(View.INVISIBLE, tip.getVisibility());
        assertEquals(R.mipmap.img_bg_register_enable, shadowOf(logo.getDrawable()).getCreatedFromResId());
        // Not agreed yet: the agreement tip, nothing saved or opened.
        enter.performClick();
        assertEquals(View.VISIBLE, register.findViewById(R.id.tv_agreement_tip).getVisibility());
        assertNull(shadowOf(register).getNextStartedActivity());
        assertNull(SPHelper.getInstance().getEmail());
        register.findViewById(R.id.img_agreement_select).performClick();
        assertEquals(View.INVISIBLE, register.findViewById(R.id.tv_agreement_tip).getVisibility());
        enter.performClick();
        // The saved value has the surrounding spaces of the typed text removed.
        assertEquals("user@example.com", SPHelper.getInstance().getEmail());
        assertEquals(MainActivity.class.getName(),
                shadowOf(register).getNextStartedActivity().getComponent().getClassName());

        // The agreement link opens Help with type 3.
        TextView agreement = register.findViewById(R.id.tv_agreement);
        Spanned text = (Spanned) agreement.getText();
        // The span's onClick is called directly instead of through a touch on the text.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(agreement);
        Intent help = shadowOf(register).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // The default of 0 makes a missing type extra fail the check.
        assertEquals(3, help.getIntExtra("type", 0));
    }
}
