/*
 * Turns raw touches on a view into pinch-zoom percentages and quick taps for an OnEventListener. A
 * first finger starts a timed press. A second finger switches to zoom mode and records the finger
 * spacing, and each later move in zoom mode reports the spacing ratio mapped through
 * calScalePercent. Lifting an extra finger clears the mode, so the final lift after a pinch is not
 * taken as a tap.
 */
package com.torrelin.baselib.listeners;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

public class MagicTouchListener implements View.OnTouchListener {

    private static final int MODE_DRAG = 0x0001;
    private static final int MODE_ZOOM = 0x0002;
    /**
     * 0 means idle; only ACTION_DOWN and ACTION_POINTER_DOWN set a non-zero mode.
     */
    private int mode = 0x0000;
    private PointF startPoint = new PointF();

    private float startDis;
    private PointF midPoint;
    private OnEventListener scaleListener;
    private long startTime;

    public MagicTouchListener(OnEventListener listener){
        this.scaleListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN://首个手指按下
                mode = MODE_DRAG;
                startPoint.set(event.getX(), event.getY());
                startTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_POINTER_DOWN://第N个手指按下
                mode = MODE_ZOOM;
                startDis = distance(event);
                if (startDis > 10f) {
                    midPoint = mid(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_DRAG) {
                    float dx = event.getX() - startPoint.x;
                    float dy = event.getY() - startPoint.y;
                } else if (mode == MODE_ZOOM) {
                    float endDis = distance(event);
                    // Spacings of 20 or less are ignored.
                    if (endDis > 20f) {
                        //放大比例
                        float val = endDis * 100 / startDis;
                        int scalePercent = calScalePercent((int) val);
                        scaleListener.onTouchScale(scalePercent);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                long millis = System.currentTimeMillis() - startTime;
                // A lift within 600 ms of the first touch counts as a click even if the finger
                // moved, provided no pointer-up has reset the mode.
                if (mode != 0x0000 && millis < 600) {
                    scaleListener.onSingleClicked();
                }
                mode = 0x0000;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mode = 0x0000;
                break;
        }
        // Consuming every event keeps the rest of the gesture's move and up events coming to this
        // listener.
        return true;
    }

    /**
     * Maps a spacing ratio in percent to a signed value. 200 (fingers twice as far apart) gives 20
     * and 600 gives 100, while a pinch-in to 50 gives -50, so shrinking ranges from -100 to 0.
     */
    private int calScalePercent(int val) {
        //只给放大到5倍
        return val > 100 ? (val - 100) * 100 / 500 : val - 100;
    }

    private float distance(MotionEvent event) {
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(x * x + y * y);//两个手指间距
    }

    private PointF mid(MotionEvent event) {
        float x = (event.getX(1) + event.getX(0)) / 2;
        float y = (event.getY(1) + event.getY(0)) / 2;
        return new PointF(x, y);
    }

    public interface OnEventListener {
        void onTouchScale(int scalePercent);
        void onSingleClicked();
    }
}
