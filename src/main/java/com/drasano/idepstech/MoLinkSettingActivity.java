/*
 * Lets the user change settings of a connected Wi-Fi camera device: its network name and password,
 * a reboot, a password reset, and the stream resolution. onClick checks input where needed and
 * hands each request to MoLinkController, and the shared setParamsListener turns the result into a
 * toast on the UI thread. Device state lives in GlobalState.moLinkWifiDeviceConfig, which caches
 * the resolution list after it is fetched. The selection dialog uses fakeResolutions when present,
 * else resolutions. Picking a resolution only changes the label text, and the Set button sends
 * that text to the device.
 */
package com.drasano.idepstech;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.hjq.xtoast.MyToast;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.view.SelectorDialog;
import com.drasano.idepstech.wifi.MoLinkController;

import java.util.ArrayList;

public class MoLinkSettingActivity extends BaseActivity implements View.OnClickListener {

    private Button btnChangeWifiName;
    private Button btnChangeWifiPassword;
    private Button btnRebootWifi;
    private Button btnClearPassword;

    private EditText edtWifiName, edtWifiPassword;
    private ImageButton btnBack;

    private TextView tvCurrentResolution;
    private Button btnSetResolution;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mo_link);
        // initView must run before initData, because initData writes the current stream size into
        // tvCurrentResolution, which initView looks up.
        initView();
        initData();
    }

    private void initView() {
        edtWifiName = findViewById(R.id.edt_Change_Name);
        edtWifiPassword = findViewById(R.id.edt_Change_Password);
        btnChangeWifiName = findViewById(R.id.btn_Change_Name);
        btnChangeWifiName.setOnClickListener(this);
        btnChangeWifiPassword = findViewById(R.id.btn_Change_Password);
        btnChangeWifiPassword.setOnClickListener(this);

        tvCurrentResolution = findViewById(R.id.tv_current_resolution);
        // The resolution label itself is clickable and opens the selection dialog, and its text is
        // also the value the Set button later sends.
        tvCurrentResolution.setOnClickListener(this);

        btnSetResolution = findViewById(R.id.btn_set_resolution);
        btnSetResolution.setOnClickListener(this);

        btnRebootWifi = findViewById(R.id.btn_reboot_wifi);
        btnRebootWifi.setOnClickListener(this);

        btnClearPassword = findViewById(R.id.btn_clear_password);
        btnClearPassword.setOnClickListener(this);
        btnBack = findViewById(R.id.btn_return);
        btnBack.setOnClickListener(this);
    }

    /**
     * Starts a background fetch of the resolution list only when the device config exists and has
     * no cached list. The result is only stored, not shown, so a later tap on the label can open
     * the dialog without a second request. A null result leaves the cache empty, so the tap path
     * fetches again.
     */
    private void initData(){
        if (GlobalState.moLinkWifiDeviceConfig != null) {
            if (GlobalState.moLinkWifiDeviceConfig.resolutions == null) {
                MoLinkController.getResolution(new MoLinkController.GetResolutionListener() {
                    @Override
                    public void onGetResolutions(ArrayList<String> resolutions) {
                        if (resolutions != null) {
                            GlobalState.moLinkWifiDeviceConfig.resolutions = resolutions;
                        }
                    }

                    @Override
                    public void onRequestFailed() {
                    }
                });
            }
            // Shown at once, without waiting for the fetch, in the form width*height: 1280 and 720
            // give 1280*720. If this text equals no list entry, the dialog preselects index 0.
            tvCurrentResolution.setText(GlobalState.moLinkWifiDeviceConfig.streamWidth + "*" + GlobalState.moLinkWifiDeviceConfig.streamHeight);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_Change_Name:
                String wifiName = edtWifiName.getText().toString();
                // An empty name is rejected locally with a four-second warning. Any non-empty
                // text, even spaces only, is sent as typed.
                if (wifiName.length() > 0) {
                    MoLinkController.setWifiName(wifiName, setParamsListener);
                } else {
                    MyToast.showWarnWithTime(this, getString(R.string.str_set_namenull), 4000);
                }
                break;
            case R.id.btn_Change_Password:
                String pwd = edtWifiPassword.getText().toString();
                // Passwords shorter than 8 characters never reach the device: 7 characters show
                // the warning, 8 are sent.
                if (pwd.length() >= 8) {
                    MoLinkController.setWifiPassword(pwd, setParamsListener);
                } else {
                    MyToast.showWarnWithTime(this, getString(R.string.str_set_lessthaneight), 4000);
                }
                break;
            case R.id.btn_reboot_wifi:
                // Reboot and password reset take no input and share the same listener, so every
                // device request on this screen reports through the same success and failure
                // toasts.
                MoLinkController.rebootDevice(setParamsListener);
                break;
            case R.id.btn_clear_password:
                MoLinkController.resetPassword(setParamsListener);
                break;
            case R.id.btn_return:
                finish();
                break;
            // Does nothing while the device config is null. With no cached list, the list is
            // fetched first and the dialog is opened from the callback through runOnUiThread,
            // because it builds and shows views.
            case R.id.tv_current_resolution:
                if (GlobalState.moLinkWifiDeviceConfig != null) {
                    if (GlobalState.moLinkWifiDeviceConfig.resolutions == null) {
                        MoLinkController.getResolution(new MoLinkController.GetResolutionListener() {
                            @Override
                            public void onGetResolutions(ArrayList<String> resolutions) {
                                GlobalState.moLinkWifiDeviceConfig.resolutions = resolutions;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showResolutionSelectDialog();
                                    }
                                });
                            }

                            @Override
                            public void onRequestFailed() {
                            }
                        });
                    } else {
                        showResolutionSelectDialog();
                    }
                }
                break;
            case R.id.btn_set_resolution:
                // Sends whatever the label currently holds as the new resolution. An exception
                // thrown while sending is caught and ignored, and then no toast appears.
                try {
                    String resolution = tvCurrentResolution.getText().toString();
                    MoLinkController.setFakeResolution(resolution, setParamsListener);
                }catch (Exception e){

                }
                break;
        }

    }

    /**
     * Every device request on this screen uses this listener. Both callbacks are posted to the UI
     * thread before showing their toast.
     */
    private MoLinkController.SetParamsListener setParamsListener = new MoLinkController.SetParamsListener() {
        @Override
        public void onSuccess() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToast.showSucceed(MoLinkSettingActivity.this, getString(R.string.str_set_setok));
                }
            });
        }

        @Override
        public void onFailed() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToast.showFail(MoLinkSettingActivity.this, getString(R.string.str_set_setfail));
                }
            });
        }
    };

    /**
     * Preselects the entry equal to the current label text, or index 0 when none matches: with
     * label 1280*720 and list [1920*1080, 1280*720] it preselects 1. fakeResolutions takes
     * precedence over resolutions both for the match and for the list shown. The method is
     * synchronized on the activity, so two calls cannot interleave.
     */
    private synchronized void showResolutionSelectDialog() {
        String oldRes = tvCurrentResolution.getText().toString();
        int selectId = 0;
        if (GlobalState.moLinkWifiDeviceConfig.fakeResolutions != null) {
            for (int i = 0; i < GlobalState.moLinkWifiDeviceConfig.fakeResolutions.size(); i++) {
                if (oldRes.equals(GlobalState.moLinkWifiDeviceConfig.fakeResolutions.get(i))) {
                    selectId = i;
                    break;
                }
            }
        } else {
            for (int i = 0; i < GlobalState.moLinkWifiDeviceConfig.resolutions.size(); i++) {
                if (oldRes.equals(GlobalState.moLinkWifiDeviceConfig.resolutions.get(i))) {
                    selectId = i;
                    break;
                }
            }
        }
        SelectorDialog selectDialog = new SelectorDialog(this, GlobalState.moLinkWifiDeviceConfig.fakeResolutions != null ? GlobalState.moLinkWifiDeviceConfig.fakeResolutions : GlobalState.moLinkWifiDeviceConfig.resolutions, selectId);
        selectDialog.show();
        // Attached after show() and run on any dismissal: it copies the dialog's current item name
        // into the label, which the Set button then sends.
        selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                int id = selectDialog.getSelectId();
                String name = selectDialog.getItemName();
                // The selected index is only logged, and only the name is used.
                DDLog.i("select :" + id + "," + name);
                tvCurrentResolution.setText(name);
            }
        });
    }

}
