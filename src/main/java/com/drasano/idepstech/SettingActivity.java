/*
 * Settings screen that works with either a USB camera or a Wi-Fi device, picking from the stored
 * connection type and the shared GlobalState. onCreate builds the views, fills the resolution list
 * for the current connection, then registers for device-info callbacks, which onDestroy removes.
 * Taps go through one onClick switch: resolution and language open a selector dialog, the Wi-Fi
 * row opens an inner form for a new network name and password, and the channel row sends a channel
 * change. Back works in two steps through toBack: first out of the inner form, then out of the
 * screen, returning any new USB size to the caller.
 */
package com.drasano.idepstech;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.hjq.xtoast.MyToast;
import com.torrelin.baselib.DeviceInfoManager;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.WifiDeviceConfig;
import com.torrelin.baselib.listeners.OnWifiResponseListener;
import com.torrelin.baselib.okhttp.CallBackUtil;
import com.torrelin.baselib.okhttp.JsonParser;
import com.torrelin.baselib.okhttp.RequestClient;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.utils.FlavorUtils;
import com.drasano.idepstech.utils.MultiLanguageUtil;
import com.drasano.idepstech.view.CommonDialog;
import com.drasano.idepstech.view.SelectorDialog;
import com.drasano.idepstech.view.ToWifiSettingDialog;
import com.serenegiant.usb.Size;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class SettingActivity extends BaseActivity implements View.OnClickListener, OnWifiResponseListener {

    private Button btnReset;
    private EditText editWifiName,editPassword;
    private TextView tvResolution, tvLanguage, tvAgreement, tvTitle;
    private TextView tvWifiSetting;
    private TextView tvWifiConnect;
    /**
     * Resolution labels such as "1280x720"; null until initData finds a device, and while null or
     * empty a tap on the resolution row does nothing.
     */
    private List<String> resolutions;

    private TableLayout layoutMain;
    private TableLayout layoutChangeWifi;
    private TextView tvHelp;

    private List<String> languages = MultiLanguageUtil.getSupportLanguages();
    /**
     * True while the change-Wi-Fi form replaces the main table; toBack reads it to decide whether
     * back closes the form or the screen.
     */
    private boolean isChangeUI = false;

    private TableRow trChannel, trWifiConnect;
    private TextView tvSwitchChannel;

    /**
     * USB size picked in the resolution dialog; null until the user picks one, and sent back to
     * the caller by returnToCameraActivity.
     */
    private Size size = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStateBarShow(false);
        setContentView(R.layout.activity_setting);
        initView();
        initData();
        // Paired with removeCallback in onDestroy, so onGetInfo stops firing once the screen is
        // gone.
        DeviceInfoManager.getInstance().addCallback(this);
    }

    private void initView() {
        tvWifiSetting = findViewById(R.id.tv_wifi_set_title);
        tvTitle = findViewById(R.id.tv_title);
        btnReset = findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(this);

        editWifiName= findViewById(R.id.edit_set_wifi_name);
        editPassword = findViewById(R.id.edit_set_wifi_password);

        trChannel = findViewById(R.id.view_channel_switch);
        trChannel.setVisibility(View.GONE);
        trWifiConnect = findViewById(R.id.tb_wifi_connect);
        tvSwitchChannel = findViewById(R.id.tv_switch_channel);
        tvSwitchChannel.setOnClickListener(this);

        layoutChangeWifi = findViewById(R.id.table_change_wifi);
        layoutMain = findViewById(R.id.table_main);

        findViewById(R.id.btn_return).setOnClickListener(this);
        tvHelp = findViewById(R.id.tv_help);
        tvHelp.setOnClickListener(this);
        if (FlavorUtils.isEutto()) {
            tvHelp.setVisibility(View.GONE);
        }

        tvResolution = findViewById(R.id.tv_resolution);
        tvLanguage = findViewById(R.id.tv_language);
        tvWifiConnect= findViewById(R.id.tv_wifi_connect);
        tvAgreement = findViewById(R.id.tv_agreement);
        tvAgreement.setOnClickListener(this);
        // The agreement text stays in the layout even when hidden, so its spans are built either
        // way.
        tvAgreement.setVisibility(GlobalState.isAgreementShow ? View.VISIBLE : View.GONE);
        String text = getResources().getString(R.string.user_agreement_tips5);
        // LinkMovementMethod is what routes taps on the ClickableSpans below to their onClick.
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int textColor = getResources().getColor(R.color.DODGERBLUE);
        //尝试获取括号位置
        int indexLeft1=builder.toString().indexOf("《");
        int indexLeft2=builder.toString().lastIndexOf("《");
        int indexRight1=builder.toString().indexOf("》");
        int indexRight2=builder.toString().lastIndexOf("》");
        DDLog.e("left1:"+indexLeft1);
        DDLog.e("right1:"+indexRight1);
        DDLog.e("left2:"+indexLeft2);
        DDLog.e("right2:"+indexRight2);
        DDLog.e("tostring:"+builder.toString().substring(indexLeft1,indexRight1));
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(SettingActivity.this,HelpActivity.class);
                intent.putExtra("type",GlobalState.INTENT_AGREEMENT);
                startActivity(intent);
            }
        }, indexLeft1, indexRight1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(textColor), indexLeft1, indexRight1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        //隐私条款
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(SettingActivity.this,HelpActivity.class);
                intent.putExtra("type",GlobalState.INTENT_USER_PROTOCOL);
                startActivity(intent);
            }
        }, indexLeft2, indexRight2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(textColor), indexLeft2, indexRight2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvAgreement.setText(builder);
        // A fully transparent highlight hides the colored box TextView would otherwise draw over a
        // tapped link.
        tvAgreement.setHighlightColor(Color.parseColor("#00ffffff"));

        tvResolution.setOnClickListener(this);
        tvLanguage.setOnClickListener(this);
        tvWifiConnect.setOnClickListener(this);

        String curLanguage = MultiLanguageUtil.getCurLanguage(this);
        tvLanguage.setText(curLanguage);

    }

    private void initData() {
        DDLog.w("init :"+SPHelper.getInstance().getConnectType());
        // Only the two known connection types fill the screen; any other stored type leaves
        // resolutions null and the labels as in the layout.
        if (SPHelper.getInstance().getConnectType() == GlobalState.TYPE_USB) {
            if (GlobalState.isUsbDeviceAttached()) {
                trWifiConnect.setVisibility(View.GONE);
                if (GlobalState.usbDeviceConfig != null) {
                    int supportSize = GlobalState.usbDeviceConfig.getSupportSizes().size();
                    resolutions = new ArrayList<>();
                    // Labels are built in the same order as getSupportSizes, which the USB dismiss
                    // handler relies on when it turns the selected index back into a Size.
                    for (int i = 0; i < supportSize; i++) {
                        Size item = GlobalState.usbDeviceConfig.getSupportSizes().get(i);
                        resolutions.add(item.width + "x" + item.height);
                    }
                    Size curSize = GlobalState.usbDeviceConfig.getCurSize();
                    tvResolution.setText(curSize.width + "x" + curSize.height);
                }
            } else {
                trWifiConnect.setVisibility(View.GONE);
            }
        } else if (SPHelper.getInstance().getConnectType() == GlobalState.TYPE_WIFI) {
            if (GlobalState.isWifiDeviceConnected) {
                tvWifiConnect.setText(getResources().getString(R.string.txt_change_password));
                trWifiConnect.setVisibility(View.VISIBLE);
                if (GlobalState.wifiDeviceConfig != null && GlobalState.wifiDeviceConfig.wifiSupportResolutionList != null) {

                    // The Wi-Fi list is used by reference from the shared config, not copied into
                    // a new list.
                    resolutions = GlobalState.wifiDeviceConfig.wifiSupportResolutionList;
                    if (GlobalState.wifiDeviceConfig.curWifiResolution != null) {
                        tvResolution.setText(GlobalState.wifiDeviceConfig.curWifiResolution);
                    }
                }

                tvWifiSetting.setText(getResources().getString(R.string.txt_wifi_setting));
                // This second setText replaces the one made above, so a connected Wi-Fi device
                // shows the one-key-reset text.
                tvWifiConnect.setText(getResources().getString(R.string.txt_one_key_reset));
            }

        }
    }

    @Override
    public void onBackPressed() {
        toBack();
    }

    private void returnToCameraActivity() {
        // A result is sent only when a USB device is attached, its config exists, and the picked
        // size differs from the current size; otherwise the caller gets RESULT_CANCELED.
        if (GlobalState.isUsbDeviceAttached() && GlobalState.usbDeviceConfig != null && !GlobalState.usbDeviceConfig.getCurSize().equal(size)) {
            Intent data = new Intent();
            data.putExtra("size", size);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_return:
                toBack();
                break;

            case R.id.btn_reset:
                String wifiName=editWifiName.getText().toString().trim();//去掉空格
                String wifiPassword=editPassword.getText().toString().trim();

                // Both fields are checked after trimming: the name must be 4 to 24 characters and
                // the password exactly 8, so "ab" is rejected and "MyCam01" with "12345678" passes
                // on to the request.
                if (TextUtils.isEmpty(wifiName)||wifiName.length()<4||wifiName.length()>24){
                    new CommonDialog(this, getResources().getString(R.string.txt_tips), getResources().getString(R.string.txt_wifi_name_error)).show();
                }else if (TextUtils.isEmpty(wifiPassword)||wifiPassword.length()!=8){
                    new CommonDialog(this, getResources().getString(R.string.txt_tips), getResources().getString(R.string.txt_wifi_password_format_error)).show();
                }else {
                    // The loading dialog opened here is dismissed in both onResponse and onFailure
                    // of changeWifiNameAndPassword.
                    showLoadingDialog();
                    changeWifiNameAndPassword(wifiName,wifiPassword);
                }

                break;

            case R.id.tv_resolution:  //设置分辨率
                if (resolutions != null && resolutions.size() > 0) {
                    // curText is captured before the dialog opens and is what the Wi-Fi failure
                    // path restores.
                    String curText = tvResolution.getText().toString();
                    // The dialog starts on item 0 when the current label is not in the list, for
                    // example while it still shows the layout's default text.
                    int index = 0;
                    if (resolutions.contains(curText)) {
                        index = resolutions.indexOf(curText);
                    }
                    SelectorDialog selectDialog = new SelectorDialog(SettingActivity.this, resolutions, index);
                    selectDialog.show();
                    selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            int selectId = selectDialog.getSelectId();
                            String selectItem = selectDialog.getItemName();
                            DDLog.i("select :" + selectId + "," + selectItem);
                            // The Wi-Fi branch is checked first, so the USB branch below runs only
                            // when there is no Wi-Fi config at all.
                            if (GlobalState.wifiDeviceConfig != null) {
                                if (selectItem.equals(GlobalState.wifiDeviceConfig.curWifiResolution)) {
                                    return;
                                }
                                // If the device is not connected the label still changes but no
                                // request is sent.
                                tvResolution.setText(selectItem);
                                if (GlobalState.isWifiDeviceConnected) {
                                    // The global config is updated in the parse callback once the
                                    // device takes it. The label has already changed by then.
                                    RequestClient.setResolution(1, selectItem, new CallBackUtil() {
                                        @Override
                                        public Object onParseResponse(int id, Call call, Response response) {
                                            try {
                                                String body = response.body().string();
                                                // only code 0 means the device took it
                                                if (body != null && JsonParser.getResultCode(body) == 0) {
                                                    DDLog.i("设置分辨率成功");
                                                    GlobalState.wifiDeviceConfig.setCurWifiResolution(selectItem);
                                                    GlobalState.wifiDeviceConfig.curWifiResolutionIndex = selectId;
                                                    return selectItem;
                                                }
                                            } catch (Exception e) {

                                            }
                                            return null;
                                        }

                                        @Override
                                        public void onFailure(int id, Call call, Exception e) {
                                            // Routing failure into onResponse with null makes a
                                            // network error share the revert-and-toast path with a
                                            // refused setting.
                                            onResponse(id, null);
                                        }

                                        @Override
                                        public void onResponse(int id, Object o) {
                                            // Not applied: the label goes back and the user is told.
                                            if (o == null) {
                                                tvResolution.setText(curText);
                                                MyToast.showFail(SettingActivity.this, getString(R.string.str_set_setfail));
                                            }
                                        }
                                    });
                                }
                            } else if (GlobalState.isUsbDeviceAttached()) {
                                // selectId indexes getSupportSizes directly, which holds because
                                // initData built the labels in that same order.
                                size = GlobalState.usbDeviceConfig.getSupportSizes().get(selectId);
                                tvResolution.setText(selectItem);
                                DDLog.i("设置当前size:" + GlobalState.usbDeviceConfig.getCurSize().toString());
                            }
                        }
                    });
                }
                break;
            case R.id.tv_language:
                // The dialog opens on the current language's position in the supported list.
                SelectorDialog selectorDialog = new SelectorDialog(SettingActivity.this, languages, languages.indexOf(MultiLanguageUtil.getCurLanguage(SettingActivity.this)));
                selectorDialog.show();
                selectorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        selectorDialog.getSelectId();
                        String curLanguage = selectorDialog.getItemName();
                        // The chosen language is applied on every dismiss, even when it is the one
                        // already in use.
                        MultiLanguageUtil.changeLanguage(SettingActivity.this, curLanguage);
                        tvLanguage.setText(curLanguage);
                    }
                });

                break;
            case R.id.tv_help:
                Intent intent = new Intent(SettingActivity.this,HelpActivity.class);
                intent.putExtra("type",GlobalState.INTENT_HELP);//帮助页面
                startActivity(intent);

                break;
            case R.id.tv_wifi_connect:
                // With a connected device the inner form opens in this screen; without one a
                // dialog is shown instead.
                if (GlobalState.isWifiDeviceConnected) {
                    setChangeWifiUI(true);
                } else {
                    ToWifiSettingDialog toWifiSettingDialog = new ToWifiSettingDialog(SettingActivity.this);
                    toWifiSettingDialog.show();
                }
                break;

            case R.id.tv_agreement:
                Intent intent1 = new Intent(SettingActivity.this,HelpActivity.class);
                intent1.putExtra("type",GlobalState.INTENT_AGREEMENT);
                startActivity(intent1);
                break;

            case R.id.tv_switch_channel:
                WifiDeviceConfig config = GlobalState.wifiDeviceConfig;
                if (config != null) {
                    int channel;
                    // The new channel moves by 5 in whichever direction stays in range: 3 becomes
                    // 8 and 8 becomes 3.
                    if (config.curChannel < 7) {
                        channel = config.curChannel + 5;
                    } else {
                        channel = config.curChannel - 5;
                    }

                    RequestClient.setChannel(2, channel, new CallBackUtil() {
                        @Override
                        public Object onParseResponse(int id, Call call, Response response) {
                            try {
                                String body = response.body().string();
                                if (body != null) {
                                    int code = JsonParser.getResultCode(body);
                                    if (code == 0) {
                                        // The shared config is updated only on result code 0, and
                                        // the dialog is posted with runOnUiThread so it is shown
                                        // on the UI thread.
                                        GlobalState.wifiDeviceConfig.curChannel = channel;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                new CommonDialog(SettingActivity.this, getString(R.string.txt_tips), getString(R.string.txt_setting_channel_success)).show();
                                            }
                                        });
                                    }
                                }
                            } catch (Exception e) {

                            }
                            return null;
                        }

                        // Failures and the delivered result are ignored here, so a failed channel
                        // change shows nothing.
                        @Override
                        public void onFailure(int id, Call call, Exception e) {

                        }

                        @Override
                        public void onResponse(int id, Object o) {

                        }
                    });
                }

                break;
        }
    }

    /**
     * Back closes the inner form first, and only from the main table ends the screen.
     */
    private void toBack() {
        if (isChangeUI) {
            setChangeWifiUI(false);
        } else {
            returnToCameraActivity();
        }
    }


    private void setChangeWifiUI(boolean show) {
        layoutMain.setVisibility(show ? View.GONE : View.VISIBLE);
        layoutChangeWifi.setVisibility(show ? View.VISIBLE : View.GONE);
        // Help stays hidden inside the form and always on the Eutto flavor, matching what initView
        // set.
        tvHelp.setVisibility(show || FlavorUtils.isEutto() ? View.GONE : View.VISIBLE);
        isChangeUI = show;
        // The title switches with the form, and isChangeUI is set just before it so that toBack
        // sees the new state.
        tvTitle.setText(getString(show ? R.string.txt_change_wifi_name_password : R.string.txt_related_setting));
    }


    private void changeWifiNameAndPassword(String wifiName,String password){
        RequestClient.setWifiNameAndPassword(1001,wifiName,password, new CallBackUtil<Integer>() {
            @Override
            public Integer onParseResponse(int id, Call call, Response response) {
                // Code starts at -1 so a missing body or bad JSON is not taken for success.
                int code = -1;
                try {
                    String result=response.body().string();
                    code=JsonParser.getIntValue(result,"result");
                    DDLog.i("result:"+result);
                }catch (Exception e){
                    DDLog.e("设置密码错误:"+e.getMessage());
                }
                return code;
            }

            @Override
            public void onResponse(int id, Integer code) {
                dismissLoadingDialog();
                // Only code 0 counts as success; the toast is then shown and toBack closes the
                // form, while any other code just dismisses the loading dialog with no message.
                if (code==0){
                    MyToast.showWarn(SettingActivity.this,SettingActivity.this.getResources().getString(R.string.txt_password_change_success));
                    toBack();
                }
            }

            @Override
            public void onFailure(int id, Call call, Exception e) {
                dismissLoadingDialog();
                MyToast.showWarn(SettingActivity.this,SettingActivity.this.getResources().getString(R.string.txt_password_change_failed));
            }
        });
    }

    @Override
    public void onGetInfo(WifiDeviceConfig config) {
        // Updates arrive through the callback registered in onCreate; the channel and Wi-Fi rows
        // are shown only for a Wi-Fi connection to a device that is not WMS010, and are hidden
        // otherwise.
        if (config != null) {
            if (SPHelper.getInstance().getConnectType() == GlobalState.TYPE_WIFI) {
                if (GlobalState.isWMS010()) {
                    trChannel.setVisibility(View.GONE);
                    trWifiConnect.setVisibility(View.GONE);
                } else {
                    trChannel.setVisibility(View.VISIBLE);
                    trWifiConnect.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DeviceInfoManager.getInstance().removeCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void finish() {
        super.finish();
    }
}
