/*
 * Base Activity that gives the app's screens shared behaviour: language setup, bar modes, a
 * loading dialog, keyboard hiding on outside taps and a two-press exit. It registers with
 * MultiLanguageUtil in onCreate and with NetworkStateReceiver and SocketClient in onStart, and
 * removes all three in onDestroy. Many callbacks branch on the concrete subclass with instanceof,
 * so one event can finish, recreate, connect or show a dialog depending on the screen. Wifi and
 * socket events share the GlobalState.wifiDeviceConfig detached flag.
 */
package com.drasano.idepstech;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.hjq.xtoast.MyToast;
import com.torrelin.baselib.DeviceInfoManager;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.interfaces.OnLanguageChangedListener;
import com.drasano.idepstech.utils.ActivityController;
import com.drasano.idepstech.utils.MultiLanguageUtil;
import com.drasano.idepstech.view.LoadingDialog;
import com.drasano.idepstech.view.OkDialog;
import com.drasano.idepstech.wifi.socket.SocketClient;

import java.lang.reflect.Method;

import notchtools.geek.com.notchtools.NotchTools;

/**
 * 用于基础Activity的设计,方便后续一些通用属性设置
 */
public class BaseActivity extends Activity implements OnLanguageChangedListener, NetworkStateReceiver.onWifiCameraConnectListener, SocketClient.OnSocketListener {

    /**
     * Time in milliseconds of the last back press that showed the exit warning. It starts at 0, so
     * the first press always falls outside the 2000 ms window.
     */
    private long exitTime;
    /**
     * Created on the first showLoadingDialog call and reused for the rest of the activity's life.
     */
    private LoadingDialog loadingDialog;
    /**
     * The low-power warning owned by this activity. It is set to null when it is dismissed on
     * disconnect or replaced by a new warning.
     */
    private OkDialog lowPowerDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the language setting before subclasses build their views, then subscribes so
        // onLanguageChanged runs when the language switches. The listener is removed in onDestroy.
        MultiLanguageUtil.onActivityCreate(this);
        MultiLanguageUtil.addLanguageChangedListener(this);
        DDLog.e(getClass().getSimpleName() + " onCreate");
    }

    public void setFullscreen(){
        setBarState(true, false);
    }

    public void setStateBarShow(boolean isShowStateBar){
        setBarState(false, isShowStateBar);
    }

    /**
     * On API 26 and above, NotchTools first applies its full-screen status handling and any
     * failure is ignored. ImmersionBar then either hides both bars for fullscreen, or shows the
     * bars or hides only the status bar while setting a gray navigation bar.
     */
    private void setBarState(boolean isFullscreen, boolean isShowState){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotchTools.getFullScreenTools().fullScreenUseStatus(this);
            } catch (Exception e) {
            }
        }

        if (isFullscreen) {
            ImmersionBar.with(this)
                    .hideBar(BarHide.FLAG_HIDE_BAR)
                    .init();
        } else {
            ImmersionBar.with(this)
                    .hideBar(isShowState ? BarHide.FLAG_SHOW_BAR : BarHide.FLAG_HIDE_STATUS_BAR)
                    .navigationBarColor(R.color.color_nav_gray)
                    .init();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration runs on every start, while removal runs only in onDestroy.
        NetworkStateReceiver.getInstance().addWifiCameraConnectListener(this);
        // On the main screen the socket is shut down before this activity registers as a socket
        // callback.
        if (this instanceof MainActivity) {//回到主页面,主动关闭socket
            SocketClient.getInstance().shutdown();
        }
        SocketClient.getInstance().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DDLog.e(getClass().getSimpleName() + " OnResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        DDLog.e(getClass().getSimpleName() + " onPause");
    }

    public void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Dialogs are closed and the three listener registrations undone before the parent
        // teardown runs.
        dismissLoadingDialog();
        if (lowPowerDialog != null && lowPowerDialog.isShowing())
            lowPowerDialog.dismiss();
        NetworkStateReceiver.getInstance().removeCallback(this);
        SocketClient.getInstance().removeCallback(this);
        MultiLanguageUtil.removeListener(this);
        DDLog.e(getClass().getSimpleName() + " onDestroy");
        super.onDestroy();
    }

    @Override
    public void onLanguageChanged() {
        // The splash screen keeps its state and the main screen finishes. Any other screen calls
        // recreate, so its views are rebuilt with the new language resources.
        if (this instanceof SplashActivity) {
            //SplashActivity不处理

        } else if (this instanceof MainActivity) {
            this.finish();
        } else {
            //其它界面重新recreate
            this.recreate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the initial touch is checked. Focus is read before the event is dispatched, so the
        // check uses the view that had focus when the touch began.
        if (ev.getAction() ==  MotionEvent.ACTION_DOWN) {
            View view = this.getCurrentFocus();
            viewBeClicked(ev.getX(), ev.getY());
            hideKeyboard(ev, view, this);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only SplashActivity acts on the "exit" extra, and a missing extra reads as false.
        if (this instanceof SplashActivity) {//收到退出标记时关闭
            if (intent != null) {
                if (intent.getBooleanExtra("exit", false)) {
                    this.finish();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (this instanceof MainActivity || this instanceof RegisterActivity) {//首页点击back做退出当前应用处理
            // Example: a press at t=10000 ms shows the warning and stores 10000. A second press at
            // 11500 gives 1500, which is not over 2000, so the app exits. A press at 12500 would
            // give 2500 and warn again.
            if (System.currentTimeMillis() - exitTime > 2000) {
                MyToast.showWarn(this, getResources().getString(R.string.txt_press_again_to_exit_app));
                exitTime = System.currentTimeMillis();
            } else {
                ActivityController.getInstance().exitApp();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Compares the event point with the view's rectangle in window coordinates using strict
     * bounds, so a point on an edge counts as outside. For a view at left 10 with width 100, x=10
     * is outside and x=50 is inside.
     */
    protected boolean isClickedOutSide(View v, float eventX, float eventY) {
        int[] leftTop = {0, 0};
        v.getLocationInWindow(leftTop);
        int left = leftTop[0];
        int top = leftTop[1];
        int bottom = top + v.getHeight();
        int right = left + v.getWidth();
        return !(eventX > left && eventX < right && eventY > top && eventY < bottom);
    }

    //隐藏键盘
    public static void hideKeyboard(MotionEvent event, View currentFocus, Activity activity) {
        try {
            if (currentFocus != null && currentFocus instanceof EditText) {
                int[] location = {0, 0};
                currentFocus.getLocationInWindow(location);
                int left = location[0];
                int top = location[1];
                int right = left + currentFocus.getWidth();
                int bottom = top + currentFocus.getHeight();
                // 判断焦点位置坐标是否在空间内，如果位置在控件外，则隐藏键盘
                if (event.getRawX() < left || event.getRawX() > right
                        || event.getRawY() < top || event.getRawY() > bottom) {
                    IBinder token = currentFocus.getWindowToken();
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWifiConnectStateChanged(boolean isConnected) {
        // Only these device screens open the socket on connect, and only when GlobalState does not
        // mark a MoLink device.
        if (this instanceof CameraWifiActivity
                || this instanceof CameraUsbActivity
                || this instanceof MediaGalleryActivity
                || this instanceof SettingActivity
                || this instanceof HelpActivity
                || this instanceof ListActivity
                || this instanceof VideoPlayerLandActivity
                || this instanceof PhotoViewerLandscapeActivity){

            if(isConnected){
                if(!GlobalState.isMoLinkDevice){
                    SocketClient.getInstance().connect();
                }
            }
        }

        // A disconnect is handled on every screen: the socket is shut down, the detached flag is
        // reset, and any low-power dialog is closed and dropped.
        if(!isConnected){
            SocketClient.getInstance().shutdown();
            if (GlobalState.wifiDeviceConfig != null) {
                GlobalState.wifiDeviceConfig.isDeviceDetached = false;
            }

            //关掉还在显示的低电量dialog
            if (lowPowerDialog != null && lowPowerDialog.isShowing()) {
                lowPowerDialog.dismiss();
                lowPowerDialog = null;
            }

        }
    }

    @Override
    public void onConnectError() {
        // runOnUiThread lets the toast be shown from whichever thread reports the socket error.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyToast.showWarn(BaseActivity.this, getResources().getString(R.string.txt_cant_get_device_info));
            }
        });
    }

    /**
     * Left empty here, so only subclasses that override it react to this event, as with the other
     * empty notify callbacks.
     */
    @Override
    public void onNotifyTakePhoto() {

    }

    @Override
    public void onNotifyLowPowerWarring() {
        DDLog.w("onNotifyLowPowerWarring");
        if (this instanceof CameraUsbActivity
                || this instanceof CameraWifiActivity
                || this instanceof MediaGalleryActivity
                || this instanceof SettingActivity
                || this instanceof HelpActivity
                || this instanceof ListActivity
                || this instanceof VideoPlayerLandActivity
                || this instanceof PhotoViewerLandscapeActivity){

            DDLog.w("onNotifyLowPowerWarring111");
            // Any open warning is closed before a new one is made, so at most one low-power dialog
            // from this activity is showing.
            if(lowPowerDialog != null && lowPowerDialog.isShowing()){
                lowPowerDialog.dismiss();
                lowPowerDialog = null;
            }

            lowPowerDialog = new OkDialog(this,
                    getResources().getString(R.string.txt_tips),
                    getResources().getString(R.string.txt_low_power_warring)
            );

            lowPowerDialog.show();
        }

    }

    @Override
    public void onNotifyScaleToBig() {

    }

    @Override
    public void onNotifyScaleToSmall() {

    }

    @Override
    public void onNotifyRecord() {

    }

    @Override
    public void onNotifyLowPowerHeartbeat() {

    }

    @Override
    public void onNotifyChangeResolution() {
        // A resolution change triggers a new device info request, but only when a wifi device
        // config exists.
        if(GlobalState.wifiDeviceConfig != null){
            DeviceInfoManager.getInstance().getDeviceInfo(null);
        }
    }

    @Override
    public void onNotifyNormalHeartbeat() {
        if(GlobalState.wifiDeviceConfig != null){
            // The first heartbeat after onNotifyCameraDetached sets the flag clears it and
            // requests device info once. Later heartbeats do nothing until the next detach.
            if(GlobalState.wifiDeviceConfig.isDeviceDetached){
                GlobalState.wifiDeviceConfig.isDeviceDetached = false;
                DeviceInfoManager.getInstance().getDeviceInfo(null);
            }
        }

    }

    @Override
    public void onNotifyCameraDetached() {
        if (GlobalState.wifiDeviceConfig != null) {
            GlobalState.wifiDeviceConfig.isDeviceDetached = true;
        }
    }

    /**
     * Called from dispatchTouchEvent with the touch-down coordinates. It is empty here, so
     * subclasses can react to any tap by overriding it.
     */
    public void viewBeClicked(float x, float y){

    }

    // 重写该方法实现手机切字号，app不跟随变化
    @Override
    public Resources getResources() {
        // Each call forces fontScale back to 1.0, so the system font size setting does not resize
        // app text. updateConfiguration runs on every call, even when the scale is already 1.0.
        Resources res = super.getResources();
        if(res != null) {
            Configuration config = res.getConfiguration();
            if (res.getConfiguration().fontScale != 1.0f) {
                config.fontScale = 1.0f;
            }
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }

    private int getDefaultDisplayDensity() {
        // Reads the initial density of the default display by reflection on WindowManagerGlobal
        // and the window manager service. Any failure is printed and -1 is returned.
        try {
            Class<?> cls = Class.forName("android.view.WindowManagerGlobal");

            Method getWmsMethod = cls.getMethod("getWindowManagerService");
            getWmsMethod.setAccessible(true);
            Object wms = getWmsMethod.invoke(cls);

            Method getInitialMethod = wms.getClass().getMethod("getInitialDisplayDensity", int.class);
            getInitialMethod.setAccessible(true);
            Integer initialDensity = (Integer) getInitialMethod.invoke(wms, Display.DEFAULT_DISPLAY);

            return initialDensity;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return -1;
    }

}
