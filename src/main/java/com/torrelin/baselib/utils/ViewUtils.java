package com.torrelin.baselib.utils;

import android.widget.TextView;

/**
 * View helpers.
 */
public class ViewUtils {

    /**
     * Shows the drawable at its own size left of the text and clears the other compound drawables.
     */
    public static void setDrawableLeft(TextView textView, int drawableRes) {
        textView.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
    }
}
