package com.drasano.jpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torrelin.baselib.utils.DDLog;

/**
 * Decodes JPEG frames to I420 planes and hands them to one static listener, so the most recently
 * set listener receives every frame.
 */
public class LocalJpegPlayer {

    private static volatile OnYuvListener yuvListener;
    private static BitmapFactory.Options options;
    private static int[] pixels;

    /**
     * Prepares the decode options.
     */
    public static synchronized void init() {
        options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }

    /**
     * Drops the listener and the buffers.
     */
    public static synchronized void destroy() {
        yuvListener = null;
        options = null;
        pixels = null;
    }

    public static void setYuvListener(OnYuvListener listener) {
        yuvListener = listener;
    }

    /**
     * Decodes one JPEG frame (the first length bytes of jpeg) and passes its I420 planes on.
     * A frame that does not decode is dropped.
     */
    public static void decode(byte[] jpeg, int length) {
        int width;
        int height;
        byte[] y;
        byte[] u;
        byte[] v;
        synchronized (LocalJpegPlayer.class) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, length, options);
            if (bitmap == null) {
                DDLog.e("jpeg decode failed, len:" + length);
                return;
            }
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            if (pixels == null || pixels.length != width * height) {
                pixels = new int[width * height];
            }
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            bitmap.recycle();

            y = new byte[width * height];
            u = new byte[(width / 2) * (height / 2)];
            v = new byte[(width / 2) * (height / 2)];
            argbToI420(pixels, width, height, y, u, v);
        }
        // The listener runs outside the lock, on the caller's thread.
        onYuvCallback(width, height, y, u, v);
    }

    /**
     * Passes already-decoded I420 planes to the listener.
     */
    public static void onYuvCallback(int width, int height, byte[] y, byte[] u, byte[] v) {
        OnYuvListener listener = yuvListener;
        if (listener != null) {
            listener.onYuv(width, height, y, u, v);
        }
    }

    /**
     * BT.601 video range. Chroma is the average of each 2x2 block.
     */
    private static void argbToI420(int[] argb, int width, int height, byte[] y, byte[] u, byte[] v) {
        for (int i = 0; i < width * height; i++) {
            int c = argb[i];
            int r = (c >> 16) & 0xff;
            int g = (c >> 8) & 0xff;
            int b = c & 0xff;
            y[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
        }
        int cw = width / 2;
        int ch = height / 2;
        for (int j = 0; j < ch; j++) {
            for (int i = 0; i < cw; i++) {
                int p = 2 * j * width + 2 * i;
                int c0 = argb[p], c1 = argb[p + 1], c2 = argb[p + width], c3 = argb[p + width + 1];
                int r = (((c0 >> 16) & 0xff) + ((c1 >> 16) & 0xff) + ((c2 >> 16) & 0xff) + ((c3 >> 16) & 0xff)) >> 2;
                int g = (((c0 >> 8) & 0xff) + ((c1 >> 8) & 0xff) + ((c2 >> 8) & 0xff) + ((c3 >> 8) & 0xff)) >> 2;
                int b = ((c0 & 0xff) + (c1 & 0xff) + (c2 & 0xff) + (c3 & 0xff)) >> 2;
                u[j * cw + i] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                v[j * cw + i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
            }
        }
    }
}
