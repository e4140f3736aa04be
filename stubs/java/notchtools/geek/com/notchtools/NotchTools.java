// Stand-in for the notch/full-screen helper library: lays a window out over the whole screen,
// under the (transparent) status bar and into a display cutout, and reads the status bar height.
package notchtools.geek.com.notchtools;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class NotchTools {

    private static volatile NotchTools instance;

    private NotchTools() {
    }

    public static NotchTools getFullScreenTools() {
        if (instance == null) {
            synchronized (NotchTools.class) {
                if (instance == null) {
                    instance = new NotchTools();
                }
            }
        }
        return instance;
    }

    public void fullScreenUseStatus(Activity activity) {
        fullScreen(activity.getWindow());
    }

    public void fullScreenUseStatus(Dialog dialog) {
        fullScreen(dialog.getWindow());
    }

    /** Height of the status bar from the system "status_bar_height" dimen, or 0. */
    public int getStatusHeight(Window window) {
        int resId = window.getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? window.getContext().getResources().getDimensionPixelSize(resId) : 0;
    }

    private void fullScreen(Window window) {
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
