package com.drasano.idepstech.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.torrelin.baselib.config.GlobalState;
import com.drasano.idepstech.HelpActivity;
import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

/**
 * Asks the user to accept the privacy policy and user agreement, which can be opened from the
 * dialog. Outside taps cannot close it. Both buttons dismiss first and then call back.
 */
public class PrivacyDialog extends AbsDialog {

    public interface OnAgreeListener {
        void onAgree();

        void onDisagree();
    }

    private OnAgreeListener listener;

    public PrivacyDialog(Activity activity, OnAgreeListener listener) {
        super(activity, R.layout.view_dialog_privacy);
        this.listener = listener;
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void initView(Context ctx) {
        // HelpActivity type 1 is the privacy policy, type 2 the user agreement.
        findViewById(R.id.tv_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHelp(GlobalState.INTENT_AGREEMENT);
            }
        });
        findViewById(R.id.tv_user_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHelp(GlobalState.INTENT_USER_PROTOCOL);
            }
        });
        findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onAgree();
            }
        });
        findViewById(R.id.btn_disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onDisagree();
            }
        });
    }

    private void openHelp(int type) {
        Intent intent = new Intent(getContext(), HelpActivity.class);
        intent.putExtra("type", type);
        getContext().startActivity(intent);
    }
}
