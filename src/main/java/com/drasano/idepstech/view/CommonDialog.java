package com.drasano.idepstech.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

/**
 * Title and message with buttons. The three-argument form is a plain notice closed by its single
 * OK button; the five-argument form is a confirm dialog whose two buttons report to the listener.
 * Every button closes the dialog before calling back.
 */
public class CommonDialog extends AbsDialog {

    public interface OnButtonClickedListener {
        void onLeftButtonClicked();

        void onRightButtonClicked();
    }

    private OnButtonClickedListener listener;

    public CommonDialog(Context context, String title, String content) {
        super(context, R.layout.view_dialog_common);
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        ((TextView) findViewById(R.id.tv_content)).setText(content);
        // A notice only needs the OK button.
        findViewById(R.id.btn_left).setVisibility(View.GONE);
    }

    public CommonDialog(Context context, String title, String content, String leftText, String rightText) {
        super(context, R.layout.view_dialog_common);
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        ((TextView) findViewById(R.id.tv_content)).setText(content);
        ((Button) findViewById(R.id.btn_left)).setText(leftText);
        ((Button) findViewById(R.id.btn_right)).setText(rightText);
    }

    @Override
    protected void initView(Context ctx) {
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onLeftButtonClicked();
                }
            }
        });
        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onRightButtonClicked();
                }
            }
        });
    }

    public void setOnButtonClickedListener(OnButtonClickedListener listener) {
        this.listener = listener;
    }
}
