/*
 * Static bridge to a native player. init stores a Handler and initializes native code, and
 * startPlay and stopPlay start and stop playback. Frames arrive through three static synchronized
 * callbacks: onBitmapCallback hands copies of bitmaps to the frame listener, onYuvCallback passes
 * planes to the YUV listener, and callback packs raw RGBA bytes into a Bitmap. The isStop flag set
 * by stopPlay makes the bitmap and RGBA callbacks drop frames until startPlay clears it.
 */
package com.drasano.ffmpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.view.Surface;

import com.generalplus.ffmpegLib.DDLog;

import java.io.File;
import java.io.FileOutputStream;

public class NativePlayer {

    private static final int TYPE_JPEG = 0;
    private static final int TYPE_RGBA = 1;
    private static Bitmap frameBitmap;
    private static Bitmap copyBitmap;
    private static OnFrameCallbackListener frameCallbackListener;
    private static boolean isDecode = false;
    private static Handler handler;
    private static BitmapFactory.Options options;
    private static OnYuvListener yuvListener;
    private static YuvDecodeThread yuvDecodeThread;
    /**
     * Adapter for a YuvDecodeThread: bitmaps go on to the frame listener, and YUV results are
     * dropped.
     */
    private static YuvDecodeThread.OnDecodeCallback yuvCallbackListener = new YuvDecodeThread.OnDecodeCallback() {
        @Override
        public void onBitmapCallback(Bitmap bitmap) {
            if (frameCallbackListener != null) {
                frameCallbackListener.onFrame(bitmap);
            }
        }

        @Override
        public void onYuvCallback(byte[] yuv) {
        }
    };

    static {
        System.loadLibrary("ffmpeg");
    }

    public static void setYuvListener(OnYuvListener callback) {
        yuvListener = callback;
    }

    /**
     * Keeps the handler in a static field, then runs native initialization and returns its result
     * code.
     */
    public static int init(Context context, Handler mHandler) {
        handler = mHandler;
        return init();
    }

    public static int startPlay(String url) {
        isStop = false;
        return play(url);
    }

    /**
     * Sets isStop first so that the bitmap and RGBA callbacks drop frames, then stops and discards
     * any YUV decode thread, and finally stops native playback.
     */
    public static int stopPlay() {
        isStop = true;
        if (yuvDecodeThread != null) {
            yuvDecodeThread.stop();
            yuvDecodeThread = null;
        }
        return stop();
    }

    public static synchronized void onBitmapCallback(Bitmap bitmap) {
        // One counter is shared by all three callbacks and logged once per window of at least one
        // second. Because fpsWindowStart starts at 0, the first call resets it at once.
        fps++;
        if (System.currentTimeMillis() - fpsWindowStart >= 1000) {
            DDLog.w("bitmap real fps:" + fps);
            fps = 0;
            fpsWindowStart = System.currentTimeMillis();
        }
        // Frames that arrive after stopPlay, and null or recycled bitmaps, are still counted in
        // fps but are not delivered.
        if (isStop || bitmap == null || bitmap.isRecycled()) {
            return;
        }
        try {
            // The listener gets a mutable ARGB_8888 copy, not the bitmap that was passed in, and
            // that copy is kept for getFrameBitmap; a null result from copy skips delivery.
            copyBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (frameCallbackListener != null && copyBitmap != null) {
                frameCallbackListener.onFrame(copyBitmap);
            }
        } catch (Exception e) {
            DDLog.w("缩放出错:" + e.getMessage());
        }
    }

    /**
     * Forwards the planes before counting them and, unlike the other two callbacks, keeps doing so
     * after stopPlay because it never checks isStop.
     */
    public static synchronized void onYuvCallback(byte[] y, byte[] u, byte[] v, int width, int height) {
        if (yuvListener != null) {
            yuvListener.onYuvCallback(y, u, v, width, height);
        }
        fps++;
        if (System.currentTimeMillis() - fpsWindowStart >= 1000) {
            DDLog.w("yuv real fps:" + fps);
            fps = 0;
            fpsWindowStart = System.currentTimeMillis();
        }
    }

    /**
     * Public frame counter shared by all three callbacks and set back to zero at each log, about
     * once a second.
     */
    public static int fps = 0;
    private static long fpsWindowStart = 0L;
    private static boolean isStop = false;
    private static boolean isSave = false;

    public static synchronized void callback(byte[] data, final int width, final int height, int type) {
        if (isStop) return;
        // 回调用于显示的数据
        fps++;
        if (System.currentTimeMillis() - fpsWindowStart >= 1000) {
            DDLog.w("rgb real fps:" + fps);
            fps = 0;
            fpsWindowStart = System.currentTimeMillis();
        }
        switch (type) {
            case TYPE_JPEG:

                break;
            case TYPE_RGBA:
                // isSave is static and never cleared, so only the first RGBA frame is written to
                // rtsp.yuv, replacing any earlier file.
                if (!isSave) {
                    isSave = true;
                    try (FileOutputStream fop = new FileOutputStream(Environment.getExternalStorageDirectory() + File.separator + "rtsp.yuv")) {
                        fop.write(data);
                    } catch (Exception e) {
                        DDLog.w("save rgba failed:" + e.getMessage());
                    }


                }

                // data holds 4 bytes per pixel in row order. Each pixel is packed as 0xAARRGGBB
                // with alpha forced to 0xff and the fourth byte ignored, so the hex bytes 10 20 30
                // 40 become 0xFF102030.
                final int pixels[] = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int index = y * width + x;
                        int rc = index * 4;

                        pixels[index] = 0xff;
                        pixels[index] = (pixels[index] << 8) + (data[rc + 0] & 0xff);
                        pixels[index] = (pixels[index] << 8) + (data[rc + 1] & 0xff);
                        pixels[index] = (pixels[index] << 8) + (data[rc + 2] & 0xff);
                    }
                }
                // The bitmap is only stored in frameBitmap; it is neither passed to the frame
                // listener nor returned by getFrameBitmap.
                frameBitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);

                break;
        }
    }

    /**
     * Returns the latest copy made by onBitmapCallback, or null before any frame; being
     * synchronized, it sees the value written under the same lock.
     */
    public static synchronized Bitmap getFrameBitmap() {
        return copyBitmap;
    }

    public static void setFrameCallbackListener(OnFrameCallbackListener frameCallbackListener) {
        NativePlayer.frameCallbackListener = frameCallbackListener;
    }

    public static native void setSurface(Surface surface);

    public interface OnFrameCallbackListener {
        void onFrame(Bitmap bitmap);
    }

    private static native int init();

    private static native int play(String rtsp_url);

    private static native int stop();

    public static native void decodeJpeg(String jpgPath, Bitmap bitmap);

    public static native void yuv422ToI420(byte[] yuv422, int imgWidth, int imgHeight, byte[] y, byte[] u, byte[] v);

    public static native void yuyvToI420(byte[] yuv422, int imgWidth, int imgHeight, byte[] y, byte[] u, byte[] v);

    public static native void i420ToBitmap(byte[] i420, int imgWidth, int imgHeight, Bitmap bitmap);

    public static native void bitmapToI420(Bitmap bitmap, int imgWidth, int imgHeight);

    public static native void i420ToRgba(byte[] y, byte[] u, byte[] v, byte[] rgba, int imgWidth, int imgHeight);

    public static native void nv21ToI420(byte[] nv21, int imgWidth, int imgHeight, byte[] y, byte[] u, byte[] v);

    public static native void scaleYUV420(byte[] srcY, byte[] srcU, byte[] srcV, int srcWidth,
                                          int srcHeight, byte[] dstYUV, int dstWidth, int dstHeight);
}
