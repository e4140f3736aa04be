package com.torrelin.baselib.utils;

import android.graphics.Bitmap;

import java.io.FileOutputStream;

/**
 * File helpers.
 */
public class FileUtil {

    /**
     * Writes the bitmap as a JPEG to path, replacing any file there. False when it cannot be written.
     */
    public static boolean saveBitmap(String path, Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            return ok;
        } catch (Exception e) {
            DDLog.e("save bitmap failed: " + e.getMessage());
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
