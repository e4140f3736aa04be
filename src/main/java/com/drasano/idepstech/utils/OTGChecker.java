package com.drasano.idepstech.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether the phone can act as a USB host (OTG).
 */
public class OTGChecker {

    public static boolean isSupportOTG(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }
}
