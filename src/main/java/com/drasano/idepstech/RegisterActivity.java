/*
 * Registration screen that asks for an email and a ticked agreement. The email watcher and the
 * checkbox each keep one flag, and checkContent repaints the logo and Enter button from the email
 * flag alone. Enter shows a tip for each missing item and, once both flags hold, stores the
 * trimmed email through SPHelper and opens MainActivity. The tail of the agreement text is an
 * orange underlined link that opens HelpActivity with the register type.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.FormatUtil;
import com.torrelin.baselib.utils.ViewUtils;
import com.drasano.idepstech.utils.UnitUtil;

public class RegisterActivity extends BaseActivity {

    private ImageView imgLogo;

    private EditText edtEmail;

    private ImageView imgAgreementSelect;

    private TextView tvAgreement;

    private Button btnEnter;

    /**
     * Toggled by each tap on the checkbox image.
     */
    private boolean isAgreementSelect = false;

    /**
     * True only while the trimmed input passes FormatUtil.isEmail.
     */
    private boolean isEmailSelect = false;

    private LinearLayout layoutAgreement;

    private TextView tvEmailTip;

    private TextView tvAgreementTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
    }

    private void initView() {

        imgLogo = findViewById(R.id.img_logo);

        edtEmail = findViewById(R.id.edit_email);

        imgAgreementSelect = findViewById(R.id.img_agreement_select);


        tvAgreement = findViewById(R.id.tv_agreement);

        btnEnter = findViewById(R.id.btn_enter);

        layoutAgreement = findViewById(R.id.layout_agreement);

        tvEmailTip = findViewById(R.id.tv_email_tip);

        tvAgreementTip = findViewById(R.id.tv_agreement_tip);


        String leftStr = getString(R.string.txt_i_read_and_agree);
        String rightStr = getString(R.string.txt_user_protocol_and_agreement);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {

                Intent intent = new Intent(RegisterActivity.this, HelpActivity.class);
                intent.putExtra("type", GlobalState.INTENT_REGISTER);
                startActivity(intent);

            }
        };

        SpannableString spannableString = new SpannableString(leftStr + rightStr);
        // The link covers just the second string: with lengths 10 and 8 it spans characters 10 to
        // 18.
        final int start = leftStr.length();
        final int end = start + rightStr.length();
        spannableString.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Paints the link text orange and underlined.
        spannableString.setSpan(new UnderlineSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {

                ds.setColor(getResources().getColor(R.color.color_orange));
                ds.setUnderlineText(true);
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod, taps on the ClickableSpan would not reach its onClick.
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        tvAgreement.setText(spannableString);


        imgAgreementSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                isAgreementSelect = !isAgreementSelect;

                imgAgreementSelect.setImageResource(isAgreementSelect ? R.mipmap.img_icon_register_agreement_enable : R.mipmap.img_icon_register_agreement_disable);

                tvAgreement.setTextColor(isAgreementSelect ? getResources().getColor(R.color.color_full_black) : getResources().getColor(R.color.color_txt_gray));

                // The tip is only hidden here. Enter shows it while the box is unchecked.
                if (isAgreementSelect)
                    tvAgreementTip.setVisibility(View.INVISIBLE);

                checkContent();
            }
        });

        edtEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String input = s.toString().trim();

                // Surrounding spaces are ignored here and when the email is saved.
                isEmailSelect = FormatUtil.isEmail(input);

                ViewUtils.setDrawableLeft(edtEmail, isEmailSelect ? R.mipmap.img_icon_register_email_enable : R.mipmap.img_icon_register_email_disable);

                edtEmail.setCompoundDrawablePadding(UnitUtil.dp2px(10));

                edtEmail.setBackgroundResource(isEmailSelect ? R.drawable.et_underline_selected : R.drawable.et_underline_unselected);

                // The tip is hidden once the email is valid; only Enter shows it again.
                if (isEmailSelect)
                    tvEmailTip.setVisibility(View.INVISIBLE);

                checkContent();
            }
        });

        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tip is shown for what is missing. Navigation and saving happen only when
                // the email is valid and the agreement is ticked.
                if (!isEmailSelect)
                    tvEmailTip.setVisibility(View.VISIBLE);

                if (!isAgreementSelect)
                    tvAgreementTip.setVisibility(View.VISIBLE);

                if (isEmailSelect && isAgreementSelect) {

                    String email = edtEmail.getText().toString().trim();

                    // The email is saved before MainActivity opens; this activity is not finished,
                    // so Back returns here.
                    SPHelper.getInstance().setEmail(email);

                    startActivity(new Intent(RegisterActivity.this, MainActivity.class));
                }
            }
        });


    }

    /**
     * Reads only the email flag, so ticking the agreement does not change the logo or the button
     * image.
     */
    private void checkContent() {

        imgLogo.setImageResource(isEmailSelect ? R.mipmap.img_bg_register_enable : R.mipmap.img_bg_register_disable);

        btnEnter.setBackgroundResource(isEmailSelect ? R.mipmap.img_btn_main_enter_device : R.mipmap.img_btn_register_disable);


    }
}
