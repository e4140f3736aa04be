package com.drasano.idepstech.view.photoview;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Picture page for the image pagers. Shows its image fitted to the view and reports single taps
 * to an OnViewTapListener.
 */
public class PhotoView extends ImageView {

    private OnViewTapListener onViewTapListener;
    private GestureDetector gestureDetector;

    public PhotoView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Must claim the down event to receive the rest of the gesture.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (onViewTapListener != null) {
                    onViewTapListener.onViewTap(PhotoView.this, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        this.onViewTapListener = listener;
    }

    /**
     * True once an image (or Glide's error picture) has been set.
     */
    public boolean isImageLoaded() {
        return getDrawable() != null;
    }

    /**
     * Cancels any pending Glide load, drops the image and the tap listener.
     */
    public void destroy() {
        Glide.clear(this);
        setImageDrawable(null);
        onViewTapListener = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
