package com.drasano.yuv;

/**
 * RGBA (Bitmap.copyPixelsToBuffer of ARGB_8888) to 4:2:0 YUV, BT.601 limited range. Each chroma
 * sample is taken from the top-left pixel of its 2x2 block. out must hold w*h*3/2 bytes.
 */
public class YuvUtils {

    public void rgbToI420(byte[] rgba, int width, int height, byte[] out) {
        int ySize = width * height;
        convert(rgba, width, height, out, ySize, ySize + ySize / 4, 1);
    }

    public void rgbToYV12(byte[] rgba, int width, int height, byte[] out) {
        int ySize = width * height;
        convert(rgba, width, height, out, ySize + ySize / 4, ySize, 1);
    }

    public void rgbToNV12(byte[] rgba, int width, int height, byte[] out) {
        int ySize = width * height;
        convert(rgba, width, height, out, ySize, ySize + 1, 2);
    }

    public void rgbToNV21(byte[] rgba, int width, int height, byte[] out) {
        int ySize = width * height;
        convert(rgba, width, height, out, ySize + 1, ySize, 2);
    }

    /**
     * Writes the Y plane, then U and V samples starting at uStart and vStart, step bytes apart.
     */
    private void convert(byte[] rgba, int width, int height, byte[] out, int uStart, int vStart, int step) {
        int halfWidth = width / 2;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int p = (j * width + i) * 4;
                int r = rgba[p] & 0xff;
                int g = rgba[p + 1] & 0xff;
                int b = rgba[p + 2] & 0xff;
                out[j * width + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((j & 1) == 0 && (i & 1) == 0) {
                    int k = (j / 2) * halfWidth + i / 2;
                    out[uStart + k * step] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    out[vStart + k * step] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }
}
