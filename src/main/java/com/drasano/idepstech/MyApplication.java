/*
 * Sets up process-wide state before any activity runs. attachBaseContext installs multidex,
 * initializes the preference helper and wraps the base context with MultiLanguageUtil. onCreate
 * fills GlobalState with app and device details and starts crash reporting, the video player
 * libraries, and the network and USB camera receivers. It also hands file-provider and saved-token
 * loading to a background thread. GlobalState.appContext and the static globalContext both point
 * to this instance, and getResources holds the font scale at 1.0.
 */
package com.drasano.idepstech;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.CommonUtil;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.FontsUtils;
import com.torrelin.baselib.utils.PhoneUtils;
import com.kk.taurus.exoplayer.ExoMediaPlayer;
import com.kk.taurus.ijkplayer.IjkPlayer;
import com.kk.taurus.playerbase.config.PlayerConfig;
import com.kk.taurus.playerbase.config.PlayerLibrary;
import com.kk.taurus.playerbase.entity.DecoderPlan;
import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.broadcast.UsbCameraReceiver;
import com.drasano.idepstech.utils.ActivityController;
import com.drasano.idepstech.utils.CrashHandler;
import com.drasano.idepstech.utils.MultiLanguageUtil;
import com.drasano.idepstech.wifi.YuvFormatUtil;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;

public class MyApplication extends MultiDexApplication {
    public static Context globalContext;


    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before InitializeThread starts, because that thread reads globalContext.
        globalContext = this;
        GlobalState.appContext = globalContext;

        FontsUtils.setDefaultFont(this, "SERIF", "fonts/PingFangRegular.ttf");

        GlobalState.appName = PhoneUtils.getAppName(this);
        GlobalState.appVersion = PhoneUtils.getVersionName(this);
        GlobalState.systemModel = Build.MANUFACTURER + "/" + Build.MODEL;
        GlobalState.systemVersion = "Android " + Build.VERSION.RELEASE;
        GlobalState.systemLanguage = PhoneUtils.getCountryCallingCode(this);
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
        // Runs alongside the rest of onCreate, so GlobalState.token and fileProviderAuthority are
        // not guaranteed to be set when the first activity starts.
        new InitializeThread().start();


        registerActivityLifecycleCallbacks(ActivityController.getInstance());

        //Taurus引入(IJKPlayer和Exoplayer)
        PlayerLibrary.init(this);
        ExoMediaPlayer.init(this);
        IjkPlayer.init(this);
        // Plan 1 is IjkPlayer and plan 2 is ExoMediaPlayer, so setDefaultPlanId(1) makes IjkPlayer
        // the default decoder.
        PlayerConfig.addDecoderPlan(new DecoderPlan(1, IjkPlayer.class.getName(), "IjkPlayer"));
        PlayerConfig.addDecoderPlan(new DecoderPlan(2, ExoMediaPlayer.class.getName(), "ExoMediaPlayer"));
        PlayerConfig.setDefaultPlanId(1);
        PlayerConfig.setUseDefaultNetworkEventProducer(false);
        //支持的编码格式
        GlobalState.supportFormat = YuvFormatUtil.init();
        GlobalState.isAgreementShow = false;

        NetworkStateReceiver.getInstance().register(this);
        // USB摄像头插拔监听
        UsbCameraReceiver.getInstance().initUsb(this);
        DDLog.w("target sdk version ： " + getApplicationInfo().targetSdkVersion);
        // True only on Android 10 (API 29) when targetSdkVersion is 28 or higher. For example,
        // target 30 on Android 10 gives true, and target 30 on Android 11 gives false.
        GlobalState.isAndroid10TargetOver28 = getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.P && Build.VERSION.SDK_INT == Build.VERSION_CODES.Q;
        //异常捕捉，仅在主进程中
        try {
            // The crash handler is installed only when the current process name equals the package
            // name, that is, in the main process. If getProcessName returns null, equals throws
            // and the catch skips installation.
            if (getProcessName(this).equals(getPackageName(this))) {
                CrashHandler.getInstance().init(this);
            }
        } catch (Exception e) {
        }
    }



    @Override
    public void onTerminate() {
        NetworkStateReceiver.getInstance().unRegister(this);
        super.onTerminate();
    }

    @Override
    protected void attachBaseContext(Context base) {

        // Runs before onCreate, so SPHelper is ready before any onCreate step or background thread
        // reads preferences.
        MultiDex.install(this);
        SPHelper.getInstance().init(base);
        super.attachBaseContext(MultiLanguageUtil.attachBaseContext(base));
    }

    /**
     * Finds this process's entry by matching its pid in the running-process list. Returns null
     * when that list is null or no matching entry has a name.
     */
    private String getProcessName(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
        if (processInfoList == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo info : processInfoList) {
            if (info.pid == android.os.Process.myPid() && info.processName != null) {
                return info.processName;
            }
        }
        return null;
    }

    /**
     * Parses the archive at filePath and returns its package name, or an empty string when the
     * archive cannot be read.
     */
    private String getPackage(Context mContext, String filePath) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        String packageName = "";
        int versionCode = 0;
        if (info != null) {
            packageName = info.packageName;
            versionCode = info.versionCode;
        }
        return packageName;
    }

    /*
     *获取应用包名
     */
    private String getPackageName(Context context) {
        // Asks the PackageManager for this app's own package info and returns its name, or null if
        // the lookup throws.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 判断当前的版本是否是debug版本
     */
    public static boolean isDebug(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            // Checks the FLAG_DEBUGGABLE bit of the application flags, and returns false if
            // reading them throws.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private class InitializeThread extends Thread {
        @Override
        public void run() {
            //从配置文件中读取匹配的provider key
            String authority = CommonUtil.getFileProviderAuthority(globalContext);
            // Falls back to a fixed authority string when none is found in the configuration.
            GlobalState.fileProviderAuthority = authority == null ? "com.torrelin.depstech.fileprovider" : authority;
            //关闭9.0弹窗限制
            CommonUtil.closeAndroidPDialog();
            //读取历史记录的Token
            GlobalState.token = SPHelper.getInstance().getToken();
            // A stored token is only checked for validity here, and the result is logged, not
            // acted on.
            if (GlobalState.token != null) {
                DDLog.i("isTokenValid:" + GlobalState.token.isTokenValid());
            }


        }
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // Rewrites the configuration only when the scale differs: a system scale of 1.3 is reset
        // to 1.0 on each call, so app text ignores the system font size.
        if (resources != null && resources.getConfiguration().fontScale != 1.0f) {
            Configuration configuration = resources.getConfiguration();
            configuration.fontScale = 1.0f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }
}
