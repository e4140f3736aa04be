package com.drasano.idepstech.view;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

/**
 * Lets the user pick USB (1) or Wi-Fi (0). The choice is saved with SPHelper and the dialog
 * closes; the caller reads the saved type in its dismiss listener. Closing without a choice
 * leaves the saved type unchanged.
 */
public class ConnectTypeDialog extends AbsDialog {

    public ConnectTypeDialog(Context context) {
        super(context, R.layout.view_dialog_connect_type);
    }

    @Override
    protected void initView(Context ctx) {
        RadioButton rbUsb = findViewById(R.id.rb_type_usb);
        RadioButton rbWifi = findViewById(R.id.rb_type_wifi);
        // The current type starts checked.
        int type = SPHelper.getInstance().getConnectType();
        rbUsb.setChecked(type == GlobalState.TYPE_USB);
        rbWifi.setChecked(type == GlobalState.TYPE_WIFI);
        rbUsb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(GlobalState.TYPE_USB);
            }
        });
        rbWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(GlobalState.TYPE_WIFI);
            }
        });
    }

    private void choose(int type) {
        DDLog.i("connect type:" + type);
        SPHelper.getInstance().setConnectType(type);
        dismiss();
    }
}
