package com.drasano.idepstech.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

/**
 * Tells the user that USB cameras cannot be used on this Android 10 build. The OK button closes it.
 */
public class Android10NotSupportDialog extends AbsDialog {

    public Android10NotSupportDialog(Activity activity) {
        super(activity, R.layout.view_dialog_android10_not_support);
    }

    @Override
    protected void initView(Context ctx) {
        findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
