/*
 * Pass-through activity opened when a USB device is attached: it sets the stored connection type
 * to USB, starts the launch flow only if no MainActivity is open, notifies the global listener,
 * and closes itself at once, using a transparent background so it is never seen.
 */
package com.drasano.idepstech;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.listeners.GlobalListener;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.utils.ActivityController;

import java.util.Stack;

public class UsbAttachedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // A failure in the base setup is logged and the rest still runs, so the attach is
            // still handled.
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            DDLog.w("usb插入页面跳转异常:"+e.getMessage());
        }
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.colorTransparent));
        if (SPHelper.getInstance().getConnectType() != GlobalState.TYPE_USB) {
            SPHelper.getInstance().setConnectType(GlobalState.TYPE_USB);
        }
        // An open MainActivity is left to react through GlobalListener instead of being started a
        // second time.
        if (!isMainActivityRunning()) {
            startActivity(new Intent(this, LaunchActivity.class));
        }

        DDLog.e("usb 插入");
        GlobalListener.onUsbAttach();
        finish();
    }


    /**
     * Walks the ActivityController stack and returns true at the first MainActivity; a null or
     * empty stack gives false.
     */
    public boolean isMainActivityRunning() {
        Stack<Activity> activityStack = ActivityController.getInstance().getActivityStack();
        if (activityStack != null) {
            for (int i = 0; i < activityStack.size(); i++) {
                if (activityStack.get(i) instanceof MainActivity) {
                    return true;
                }
            }
        }
        return false;
    }

}
