/*
 * Base dialog that applies a style, refreshes the shared screen size, inflates the given layout,
 * and sizes the window by orientation. It then enables cancel-on-outside-touch and calls the
 * subclass's initView.
 */
package com.drasano.idepstech.interfaces;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.R;

/**
 * 自定义Dialog基类
 */
public abstract class AbsDialog extends Dialog {
    protected final int MATCH_PARENT  = WindowManager.LayoutParams.MATCH_PARENT;
    protected final int WRAP_CONTENT = WindowManager.LayoutParams.WRAP_CONTENT;

    public AbsDialog(Context context, int layoutId) {
        super(context, R.style.CustomDialog);
        init(context, layoutId);
    }

    public AbsDialog(Context context, int layoutId, int style) {
        super(context, style);
        init(context, layoutId);
    }

    private void init(Context context, int layoutId) {

        //适配屏幕
        configScreenSize();
        // The width below reads GlobalState, so configScreenSize must run first. For a 1920x1080
        // landscape display the width is 1920*2/5 = 768. In portrait 1080x1920 the stored height
        // is 1080, giving 1080*4/5 = 864.
        setContentView(layoutId);
        //设置dialog的宽高

        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            //横屏
            setSize(GlobalState.screenWidth * 2 / 5, MATCH_PARENT);
        }else {
            //竖屏
            setSize(GlobalState.screenHeight * 4 / 5, WRAP_CONTENT);
        }
        setCanceledOnTouchOutside(true);
        // Called last, so the subclass sees the layout inflated and the window already sized.
        initView(context);

    }

    protected abstract void initView(Context ctx);

    public void setSize(int width, int height) {
        getWindow().setLayout(width, height);
    }

    //适配屏幕
    public void configScreenSize() {
        //适配屏幕宽高
        int orientation = getContext().getResources().getConfiguration().orientation;
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        //竖屏
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait the pixel sizes are swapped, so GlobalState always holds
            // landscape-oriented values; a 1080x1920 display stores width 1920, height 1080.
            GlobalState.screenWidth = dm.heightPixels;
            GlobalState.screenHeight = dm.widthPixels;
        } else {
            GlobalState.screenWidth = dm.widthPixels;
            GlobalState.screenHeight = dm.heightPixels;
        }
        DDLog.i("屏幕宽高:" + GlobalState.screenWidth + "," + GlobalState.screenHeight);
    }
}
