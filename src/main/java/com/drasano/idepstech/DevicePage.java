/*
 * Drives the connection start page. It shows the app version and an icon for the connect type
 * stored in SPHelper, and its enter button starts CameraUsbActivity or CameraWifiActivity. When no
 * type is stored, or when the type area is tapped, ConnectTypeDialog is shown, and its dismiss
 * listener reads the stored type again. A USB type on a device without OTG support shows a warning
 * dialog and reports an error through HttpPresenter instead of opening the camera. A WiFi type
 * triggers a network check on the application context.
 */
package com.drasano.idepstech;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.drasano.http.ErrorCode;
import com.drasano.http.HttpPresenter;
import com.drasano.http.OnResultListener;
import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.utils.OTGChecker;
import com.drasano.idepstech.view.ConnectTypeDialog;
import com.drasano.idepstech.view.OkDialog;

/*
 * 连接页面
 * */
public class DevicePage implements View.OnClickListener {

    private View baseView;
    private Button btnEnterDevice;
    private TextView tvVersion;
    private ImageView imgType;
    private Drawable drawableEnter;
    private LinearLayout layoutConnectType;

    public DevicePage(Activity context, View view) {
        drawableEnter = view.getContext().getResources().getDrawable(R.mipmap.img_icon_connect_type_select);
        baseView = view;
        btnEnterDevice = view.findViewById(R.id.btn_enter_device);
        btnEnterDevice.setOnClickListener(this);

        tvVersion = view.findViewById(R.id.tv_version);
        // Falls back to a fixed version string when GlobalState.appVersion is null.
        tvVersion.setText(GlobalState.appVersion != null ? GlobalState.appVersion : "v 1.0.2");

        imgType = view.findViewById(R.id.img_type);
        layoutConnectType = view.findViewById(R.id.layout_connect_type);
        layoutConnectType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConnectTypeChooseDialog(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The icon is refreshed first so it matches whatever type is now stored.
                        // This path only checks OTG or the network and never opens a camera
                        // screen.
                        setConnectTypeUI();
                        if (SPHelper.getInstance().getConnectType() == GlobalState.TYPE_USB && !OTGChecker.isSupportOTG(view.getContext())) {
                            otgNotSupport();
                            return;
                        }
                        if (SPHelper.getInstance().getConnectType() == GlobalState.TYPE_WIFI)
                            NetworkStateReceiver.getInstance().checkNetworkConnect(MyApplication.globalContext);
                    }
                });
            }
        });
        setConnectTypeUI();
    }

    /**
     * Pads the version text on the right and bottom by navHeight. The type area gets navHeight on
     * the right and keeps fixed 30 and 10 pixel insets on its other sides.
     */
    public void setNavHeight(int navHeight) {
        tvVersion.setPadding(0, 0, navHeight, navHeight);
        layoutConnectType.setPadding(30, 10, navHeight, 10);
    }


    private void showConnectTypeChooseDialog(DialogInterface.OnDismissListener listener) {
        ConnectTypeDialog connectTypeDialog = new ConnectTypeDialog(baseView.getContext());
        connectTypeDialog.setOnDismissListener(listener);
        connectTypeDialog.show();
    }

    private void otgNotSupport() {
        new OkDialog(baseView.getContext(), baseView.getContext().getResources().getString(R.string.txt_otg_not_open_title),
                baseView.getContext().getResources().getString(R.string.txt_otg_not_open_content)).show();
        // Posts ERROR_CODE_OTG_NOT_SUPPORT with a fixed detail string. Both result callbacks are
        // empty, so the outcome is ignored.
        HttpPresenter.getInstance().postBadState(baseView.getContext(), ErrorCode.ERROR_CODE_OTG_NOT_SUPPORT, "null", new OnResultListener<String>() {
            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onFailed(Exception e) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_enter_device) {
            int connectType = SPHelper.getInstance().getConnectType();
            // With no stored type the user has to choose first. The camera screen then opens from
            // the dialog's dismiss listener, not from this click.
            if (connectType == GlobalState.TYPE_UNKNOWN)
                showConnectTypeChooseDialog(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        setConnectTypeUI();
                        int type = SPHelper.getInstance().getConnectType();
                        // The type is read again after dismissal, so a choice stored by the dialog
                        // is what decides the OTG check and the screen to open.
                        if (type == GlobalState.TYPE_USB && !OTGChecker.isSupportOTG(baseView.getContext())) {
                            otgNotSupport();
                            return;
                        }
                        if (type == GlobalState.TYPE_WIFI)
                            NetworkStateReceiver.getInstance().checkNetworkConnect(MyApplication.globalContext);
                        // If the dialog closed without a choice, the type is still unknown and
                        // nothing starts. Otherwise USB maps to CameraUsbActivity and any other
                        // type to CameraWifiActivity.
                        if (type != GlobalState.TYPE_UNKNOWN)
                            v.getContext().startActivity(new Intent(v.getContext(), type == GlobalState.TYPE_USB ? CameraUsbActivity.class : CameraWifiActivity.class));
                    }
                });
            else if (connectType == GlobalState.TYPE_USB) {
                // The stored type is already USB in this branch, so only the OTG check decides
                // whether the camera screen opens.
                if (SPHelper.getInstance().getConnectType() == GlobalState.TYPE_USB && !OTGChecker.isSupportOTG(baseView.getContext())) {
                    otgNotSupport();
                    return;
                }
                v.getContext().startActivity(new Intent(v.getContext(), CameraUsbActivity.class));
            } else if (connectType == GlobalState.TYPE_WIFI) {
                v.getContext().startActivity(new Intent(v.getContext(), CameraWifiActivity.class));
            }
        }
    }

    public void setVisibility(int visibility) {
        // The icon is read again on every visibility change, since the stored type may have
        // changed while the page was hidden.
        baseView.setVisibility(visibility);
        setConnectTypeUI();
    }

    /*
     * 设置连接图标的样式
     * */
    public void setConnectTypeUI() {
        // An unknown type leaves the current icon unchanged.
        int connectType = SPHelper.getInstance().getConnectType();
        if (connectType == GlobalState.TYPE_USB) {
            imgType.setImageResource(R.mipmap.img_icon_usb_display1);
        } else if (connectType == GlobalState.TYPE_WIFI) {
            imgType.setImageResource(R.mipmap.img_icon_wifi_display1);
        }
    }

    public void onResume() {
        setConnectTypeUI();
    }
}
