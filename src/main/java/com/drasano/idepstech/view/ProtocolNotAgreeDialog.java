package com.drasano.idepstech.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;
import com.drasano.idepstech.utils.ActivityController;

/**
 * Notice shown after the privacy terms were declined: the app cannot be used without them, so its
 * only button closes the app. Outside taps cannot close it.
 */
public class ProtocolNotAgreeDialog extends AbsDialog {

    public ProtocolNotAgreeDialog(Activity activity) {
        super(activity, R.layout.view_dialog_protocol_not_agree);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void initView(Context ctx) {
        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DDLog.w("协议未同意,退出");
                dismiss();
                ActivityController.getInstance().exitApp();
            }
        });
    }
}
