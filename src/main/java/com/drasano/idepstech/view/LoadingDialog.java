/*
 * Shows a small wrap-content dialog with a spinning image that touches outside it do not cancel;
 * show starts the rotation and dismiss clears it, so the animation runs only while the dialog is
 * up.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;
import com.drasano.idepstech.utils.AnimationUtil;

public class LoadingDialog extends AbsDialog {

    private ImageView loadView;

    public LoadingDialog(Context context) {
        super(context, R.layout.view_dialog_loading);
        setSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void initView(Context context) {
        loadView = findViewById(R.id.img_loading);
    }

    @Override
    public void show() {
        super.show();
        AnimationUtil.selfRotate(loadView);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        loadView.clearAnimation();
    }
}
