/*
 * Shows the avatar source dialog and turns its two buttons into calls on the listener given at
 * construction. It does not take or load photos itself; that is left to the listener.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.view.View;

import com.drasano.idepstech.BaseActivity;
import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

/**
 * Avatar source chooser: take a photo or pick one from the album. Each choice dismisses first
 * and then calls back.
 */
public class HeaderChooseDialog extends AbsDialog {

    public interface OnDialogButtonClickedListener {
        void onTakePhotoClicked();

        void onUploadPhotoClicked();
    }

    /**
     * Must be non-null, because the button handlers call it without a check.
     */
    private OnDialogButtonClickedListener listener;

    public HeaderChooseDialog(BaseActivity activity, OnDialogButtonClickedListener listener) {
        super(activity, R.layout.view_dialog_header_choose);
        this.listener = listener;
    }

    @Override
    protected void initView(Context ctx) {
        findViewById(R.id.btn_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the callback, so whatever the listener starts runs
                // with this dialog already gone.
                dismiss();
                listener.onTakePhotoClicked();
            }
        });
        findViewById(R.id.btn_choose_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onUploadPhotoClicked();
            }
        });
    }
}
