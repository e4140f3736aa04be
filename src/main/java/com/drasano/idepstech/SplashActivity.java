/*
 * Splash screen that shows the app version, records the screen size in GlobalState, then after one
 * second opens registration when no email is stored or the main screen when one is.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.DDLog;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen();
        setContentView(R.layout.activity_splash);
    
        if (GlobalState.appVersion != null) {
            ((TextView)findViewById(R.id.tv_version)).setText(GlobalState.appVersion);
        }
        configScreenSize();
    
        // The splash is not finished here, so it stays in the back stack under the screen it
        // opens.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(SPHelper.getInstance().getEmail() == null){
                    startActivity(new Intent(SplashActivity.this , RegisterActivity.class));
                }else {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                }
                
            }
        }, 1000);
    }

    public void configScreenSize() {
        int orientation = getResources().getConfiguration().orientation;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // In portrait the two sides are swapped so the stored values always describe landscape: a
        // 1080x2340 portrait screen is stored as width 2340 and height 1080.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            GlobalState.screenWidth = displayMetrics.heightPixels;
            GlobalState.screenHeight = displayMetrics.widthPixels;
        } else {
            GlobalState.screenWidth = displayMetrics.widthPixels;
            GlobalState.screenHeight = displayMetrics.heightPixels;
        }
        DDLog.i("屏幕宽高:" + GlobalState.screenWidth + "," + GlobalState.screenHeight);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
