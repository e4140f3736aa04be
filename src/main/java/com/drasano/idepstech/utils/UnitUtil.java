package com.drasano.idepstech.utils;

import android.content.res.Resources;

/**
 * Unit conversions based on the system display density.
 */
public class UnitUtil {

    public static int dp2px(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
