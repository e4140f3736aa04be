package com.drasano.idepstech.view;

import com.hjq.xtoast.MyToast;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.BaseActivity;
import com.drasano.idepstech.R;

/**
 * Tells the user that a request failed.
 */
public class ExceptionUI {

    /**
     * Logs the failure and shows a fail toast on the activity's UI thread. Nothing is shown when
     * the activity is finishing.
     */
    public static void showException(final BaseActivity activity, Exception e) {
        DDLog.e("请求失败:" + e);
        if (activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyToast.showFail(activity, activity.getString(R.string.view_request_failed));
            }
        });
    }
}
