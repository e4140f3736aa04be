package com.drasano.idepstech.view;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

/**
 * Shown when no Wi-Fi camera is connected: offers to open the system Wi-Fi settings so the user
 * can join the camera's access point.
 */
public class ToWifiSettingDialog extends AbsDialog {

    public ToWifiSettingDialog(Context context) {
        super(context, R.layout.view_dialog_to_wifi_setting);
    }

    @Override
    protected void initView(Context ctx) {
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                getContext().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }
}
