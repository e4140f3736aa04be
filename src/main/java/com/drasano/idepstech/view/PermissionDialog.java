/*
 * Asks the user to agree or disagree in a dialog that touches outside it cannot cancel; either
 * button dismisses it and then reports to the optional callback. When GlobalState.isAgreementShow
 * is set, two joined strings are shown with two clickable, coloured ranges marked by 《 and 》.
 * These open HelpActivity with the agreement or the user protocol type. Otherwise a single
 * alternative string is shown.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.HelpActivity;
import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

public class PermissionDialog extends AbsDialog {

    public interface onDialogCallback {
        void onAgree();

        void onDisAgree();
    }

    private onDialogCallback callback;

    public PermissionDialog(Context context, onDialogCallback cb) {
        super(context, R.layout.view_dialog_permission);
        this.callback = cb;
        setCanceledOnTouchOutside(false);
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape uses half the screen width at full height; a screenWidth of 1920 gives 960
            // px.
            setSize(GlobalState.screenWidth / 2, WindowManager.LayoutParams.MATCH_PARENT);
            DDLog.i("setsize2");
        } else {
            // Portrait uses three fifths of the width; 1080 * 3 = 3240, / 5 gives 648 px, with
            // height wrapped to content.
            setSize(GlobalState.screenWidth * 3 / 5, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    protected void initView(Context context) {
        TextView tvTips4 = findViewById(R.id.tv_tips4);
        if (GlobalState.isAgreementShow) {
            String tips4 = getContext().getResources().getString(R.string.user_agreement_tips4);
            String tips5 = getContext().getResources().getString(R.string.user_agreement_tips5);
            // Without LinkMovementMethod the ClickableSpans set below would not receive taps.
            tvTips4.setMovementMethod(LinkMovementMethod.getInstance());
            SpannableStringBuilder builder = new SpannableStringBuilder(tips4 + tips5);
            int color = getContext().getResources().getColor(R.color.DODGERBLUE);
            // The first 《…》 pair becomes the agreement link and the last pair the user protocol
            // link. Each span starts at 《 and ends before 》, so for "see 《A》" the link covers "《A"
            // and the closing bracket stays plain. With only one pair, both links cover the same
            // text.
            int firstLeftSign = builder.toString().indexOf("《");
            int lastLeftSign = builder.toString().lastIndexOf("《");
            int firstRightSign = builder.toString().indexOf("》");
            int lastRightSign = builder.toString().lastIndexOf("》");
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(getContext(), HelpActivity.class);
                    intent.putExtra("type", GlobalState.INTENT_AGREEMENT);
                    getContext().startActivity(intent);
                }
            }, firstLeftSign, firstRightSign, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(color), firstLeftSign, firstRightSign, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(getContext(), HelpActivity.class);
                    intent.putExtra("type", GlobalState.INTENT_USER_PROTOCOL);
                    getContext().startActivity(intent);
                }
            }, lastLeftSign, lastRightSign, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(color), lastLeftSign, lastRightSign, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvTips4.setText(builder);
            // A fully transparent highlight stops a tapped link from flashing a background colour.
            tvTips4.setHighlightColor(Color.parseColor("#00ffffff"));
        } else {
            // Without the agreement links the text is plain and has no clickable parts.
            tvTips4.setText(context.getResources().getString(R.string.user_agreement_tips41));
        }

        findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before the callback, so the callback runs with the dialog already
                // closed.
                dismiss();
                if (callback != null) {
                    callback.onAgree();
                }
            }
        });
        findViewById(R.id.btn_disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disagree follows the same order: close first, then report.
                dismiss();
                if (callback != null) {
                    callback.onDisAgree();
                }
            }
        });
    }


}
