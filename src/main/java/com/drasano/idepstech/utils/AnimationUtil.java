package com.drasano.idepstech.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

/**
 * View animations built in code. The slide helpers set the final visibility at once (VISIBLE for
 * "in", GONE for "out"); a view with a running animation is still drawn while it slides out.
 */
public class AnimationUtil {

    private static final long SLIDE_DURATION = 300;

    /**
     * Endless blink, used for the low-power icon. Stopped with clearAnimation().
     */
    public static void alpha(View view) {
        AlphaAnimation animation = new AlphaAnimation(1f, 0.1f);
        animation.setDuration(500);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(animation);
    }

    /**
     * Endless turn around the view's centre, used for loading spinners. Stopped with
     * clearAnimation().
     */
    public static void selfRotate(View view) {
        RotateAnimation animation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        view.startAnimation(animation);
    }

    public static void transInRight(View view) {
        slide(view, 1f, 0f, 0f, 0f, true, null);
    }

    public static void transOutRight(View view) {
        slide(view, 0f, 1f, 0f, 0f, false, null);
    }

    public static void transInBottom(View view) {
        slide(view, 0f, 0f, 1f, 0f, true, null);
    }

    public static void transOutBottom(View view) {
        slide(view, 0f, 0f, 0f, 1f, false, null);
    }

    public static void transOutBottom(View view, Animation.AnimationListener listener) {
        slide(view, 0f, 0f, 0f, 1f, false, listener);
    }

    public static void transInTop(View view) {
        slide(view, 0f, 0f, -1f, 0f, true, null);
    }

    public static void transOutTop(View view) {
        slide(view, 0f, 0f, 0f, -1f, false, null);
    }

    /**
     * Moves the view by fractions of its own size.
     */
    private static void slide(View view, float fromX, float toX, float fromY, float toY,
                              boolean show, Animation.AnimationListener listener) {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(SLIDE_DURATION);
        if (listener != null) {
            animation.setAnimationListener(listener);
        }
        view.setVisibility(show ? View.VISIBLE : View.GONE);
        view.startAnimation(animation);
    }
}
