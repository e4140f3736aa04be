/*
 * Click handler that runs click at most once per 300 ms and plays a short press animation. The
 * view shrinks to 85% scale and 90% alpha over 150 ms, then returns to full size over another 150
 * ms. The 300 ms window restarts only after click returns.
 */
package com.torrelin.baselib.listeners;

import android.view.View;

public abstract class ScaleClickListener implements View.OnClickListener{

    private static final int ANIM_TIME=150;
    private static final int VALID_TIME=300;
    private long lastClickTime=0;

    @Override
    public void onClick(final View view) {
        if (System.currentTimeMillis()-lastClickTime>VALID_TIME) {
            click(view);
            view.animate().scaleX(0.85F).scaleY(0.85F).alpha(0.9F).setDuration(ANIM_TIME).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.animate().scaleX(1.0F).scaleY(1.0F).alpha(1.0F).setDuration(ANIM_TIME).start();
                }
            }).start();
            lastClickTime=System.currentTimeMillis();
        }
    }

    public abstract void click(View view);

}
