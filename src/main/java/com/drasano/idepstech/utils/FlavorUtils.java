/*
 * Tells whether the build flavour is Eutto, ignoring letter case.
 */
package com.drasano.idepstech.utils;

import com.drasano.idepstech.BuildConfig;

/**
 * Product flavour checks.
 */
public class FlavorUtils {

    public static boolean isEutto() {
        return "Eutto".equalsIgnoreCase(BuildConfig.FLAVOR);
    }
}
