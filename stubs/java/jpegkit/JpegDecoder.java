// Stand-in for the jpegkit JPEG decoder (jpegkit.JpegDecoder): decodes with BitmapFactory and
// converts to planar YUV 4:2:2 in Java.
package jpegkit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class JpegDecoder {
    /** getSubsampling value for 4:2:2, the only layout decodeToYuv produces. */
    private static final int SUBSAMPLING_422 = 1;

    private byte[] jpeg;
    private int width;
    private int height;

    public JpegDecoder(byte[] jpeg) {
        this.jpeg = jpeg;
    }

    /**
     * Planar YUV 4:2:2 (BT.601 limited range): Y plane w*h, then U and V planes of (w/2)*h each,
     * chroma averaged over horizontal pixel pairs. Null when the data cannot be decoded. Sets
     * the width and height, which stay readable after release.
     */
    public byte[] decodeToYuv() {
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        bitmap.recycle();

        int cw = w / 2;
        byte[] yuv = new byte[w * h + 2 * cw * h];
        int uBase = w * h;
        int vBase = uBase + cw * h;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                int c = argb[row + x];
                int r = (c >> 16) & 0xFF;
                int g = (c >> 8) & 0xFF;
                int b = c & 0xFF;
                yuv[row + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            }
            for (int cx = 0; cx < cw; cx++) {
                int c0 = argb[row + 2 * cx];
                int c1 = argb[row + 2 * cx + 1];
                int r = (((c0 >> 16) & 0xFF) + ((c1 >> 16) & 0xFF)) / 2;
                int g = (((c0 >> 8) & 0xFF) + ((c1 >> 8) & 0xFF)) / 2;
                int b = ((c0 & 0xFF) + (c1 & 0xFF)) / 2;
                yuv[uBase + y * cw + cx] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                yuv[vBase + y * cw + cx] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
            }
        }
        width = w;
        height = h;
        return yuv;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getSubsampling() {
        return SUBSAMPLING_422;
    }

    public void release() {
        jpeg = null;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
