/*
 * Reuses one int buffer across calls while the frame size stays the same. It fills the buffer
 * pixel by pixel from the luma and chroma planes, then copies it into a new bitmap.
 */
package com.torrelin.baselib.utils;

import android.graphics.Bitmap;

/**
 * Converts NV21 frames (Y plane, then interleaved V/U at quarter size) to ARGB bitmaps in plain Java.
 */
public class NV21ToBitmap {

    private int[] pixels;

    public Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        // Needs width*height luma bytes plus half that again for chroma.
        if (nv21 == null || nv21.length < width * height * 3 / 2) {
            return null;
        }
        int frameSize = width * height;
        if (pixels == null || pixels.length != frameSize) {
            pixels = new int[frameSize];
        }
        for (int j = 0; j < height; j++) {
            // Each chroma row serves two image rows. For a 640x480 frame, row 5 reads from index
            // 307200 + 2*640 = 308480.
            int uvRow = frameSize + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                int y = (nv21[j * width + i] & 0xFF) - 16;
                if (y < 0) {
                    y = 0;
                }
                // Clearing the low bit pairs columns, so pixels 2k and 2k+1 share V at the even
                // index and U just after it.
                int uvIndex = uvRow + (i & ~1);
                int v = (nv21[uvIndex] & 0xFF) - 128;
                int u = (nv21[uvIndex + 1] & 0xFF) - 128;
                // BT.601 in fixed point (x1024)
                int y1192 = 1192 * y;
                int r = clamp((y1192 + 1634 * v) >> 10);
                int g = clamp((y1192 - 833 * v - 400 * u) >> 10);
                int b = clamp((y1192 + 2066 * u) >> 10);
                pixels[j * width + i] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
