package com.torrelin.baselib.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Swaps one of the static default typefaces for a font from the assets.
 */
public class FontsUtils {

    /**
     * staticTypefaceFieldName names a static Typeface field, e.g. "SERIF"; views using that
     * typeface then draw with the asset font.
     */
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        try {
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (Exception e) {
            DDLog.w("replace font " + staticTypefaceFieldName + " failed: " + e);
        }
    }
}
