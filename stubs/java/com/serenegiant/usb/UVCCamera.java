// Stand-in for the UVC camera library's camera (com.serenegiant.usb.UVCCamera). No USB transfer
// happens: once previewing, a thread hands generated frames (about 15 fps) of the chosen size to
// the frame callback, JPEG for MJPEG streams and YUYV for uncompressed ones.
package com.serenegiant.usb;

import android.graphics.Bitmap;
import android.view.Surface;

import com.torrelin.baselib.utils.DDLog;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UVCCamera {
    // UVC format descriptor types (Size.type)
    static final int VS_FORMAT_UNCOMPRESSED = 4;
    static final int VS_FORMAT_MJPEG = 6;
    // frame formats for setPreviewSize
    static final int FRAME_FORMAT_YUYV = 0;
    static final int FRAME_FORMAT_MJPEG = 1;

    private static final int FRAME_INTERVAL_MS = 66;
    // generated frames are cached per stream (key "WxH/format") and played in a loop
    private static final int LOOP_FRAMES = 4;
    private static final Map<String, byte[][]> frameCache = new HashMap<>();

    private static volatile boolean mjpegSupported = true;
    private static volatile boolean streaming = true;

    private USBMonitor.UsbControlBlock ctrlBlock;
    private volatile int previewWidth = 640;
    private volatile int previewHeight = 480;
    private volatile int frameFormat = FRAME_FORMAT_YUYV;
    private volatile IFrameCallback frameCallback;
    private Thread previewThread;
    private volatile boolean previewing;

    /**
     * Test hook: false makes cameras opened afterwards report only uncompressed (YUYV) sizes, so
     * the YUYV path can be run; the default also reports MJPEG sizes.
     */
    public static void setMjpegSupported(boolean supported) {
        mjpegSupported = supported;
    }

    /**
     * Test hook: false makes previews started afterwards send no frames (a camera that opens but
     * never streams), so the no-frame watchdog can be run; the default streams.
     */
    public static void setStreaming(boolean on) {
        streaming = on;
    }

    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock.isClosed()) {
            throw new UnsupportedOperationException("open failed: device not available");
        }
        this.ctrlBlock = ctrlBlock;
        DDLog.i("UVCCamera: opened " + ctrlBlock.getDevice().getDeviceName());
    }

    /** The supported sizes as text (the callers only log it). */
    public synchronized String getSupportedSize() {
        return String.valueOf(getSupportedSizeList());
    }

    /** A new, modifiable list each call; null when the camera is not open. */
    public synchronized List<Size> getSupportedSizeList() {
        if (ctrlBlock == null) {
            return null;
        }
        List<Size> sizes = new ArrayList<>();
        for (int type : supportedTypes()) {
            sizes.add(new Size(type, 640, 480));
            sizes.add(new Size(type, 1280, 720));
        }
        return sizes;
    }

    private static int[] supportedTypes() {
        return mjpegSupported ? new int[]{VS_FORMAT_MJPEG, VS_FORMAT_UNCOMPRESSED} : new int[]{VS_FORMAT_UNCOMPRESSED};
    }

    /** Throws IllegalArgumentException when the camera has no such size in that format. */
    public synchronized void setPreviewSize(int width, int height, int frameFormat) {
        int type = frameFormat == FRAME_FORMAT_MJPEG ? VS_FORMAT_MJPEG : VS_FORMAT_UNCOMPRESSED;
        boolean found = false;
        for (Size size : getSupportedSizeList()) {
            if (size.type == type && size.width == width && size.height == height) {
                found = true;
                break;
            }
        }
        if (!found) {
            throw new IllegalArgumentException("unsupported preview size " + width + "x" + height + " format " + frameFormat);
        }
        this.previewWidth = width;
        this.previewHeight = height;
        this.frameFormat = frameFormat;
    }

    /** Nothing is drawn: frames reach the app through the frame callback. */
    public void setPreviewDisplay(Surface surface) {
    }

    /**
     * The pixel format argument is accepted as is: frames are always passed in the stream's own
     * format (JPEG for MJPEG, YUYV otherwise), which is how the callers read them.
     */
    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        this.frameCallback = callback;
    }

    public synchronized void startPreview() {
        if (previewing) {
            return;
        }
        previewing = true;
        if (!streaming) {
            return;
        }
        previewThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runPreview();
            }
        }, "UVCCamera-preview");
        previewThread.setDaemon(true);
        previewThread.start();
    }

    public void stopPreview() {
        Thread thread;
        synchronized (this) {
            previewing = false;
            thread = previewThread;
            previewThread = null;
        }
        if (thread != null) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void destroy() {
        stopPreview();
        synchronized (this) {
            frameCallback = null;
            ctrlBlock = null;
        }
    }

    private void runPreview() {
        int index = 0;
        while (previewing) {
            long start = System.currentTimeMillis();
            USBMonitor.UsbControlBlock block = ctrlBlock;
            if (block == null || block.isClosed()) {
                // unplugged: the stream just stops
                break;
            }
            ByteBuffer frame = ByteBuffer.wrap(getFrame(previewWidth, previewHeight, frameFormat, index));
            IFrameCallback callback = frameCallback;
            // Delivered under the block's lock: an unplug (block closed) waits for this frame,
            // and no frame is delivered after it.
            synchronized (block) {
                if (block.isClosed()) {
                    break;
                }
                if (callback != null && previewing) {
                    try {
                        callback.onFrame(frame);
                    } catch (Exception e) {
                        DDLog.e("UVCCamera: frame callback failed: " + e.getMessage());
                    }
                }
            }
            index = (index + 1) % LOOP_FRAMES;
            long wait = FRAME_INTERVAL_MS - (System.currentTimeMillis() - start);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    private static byte[] getFrame(int w, int h, int format, int index) {
        String key = w + "x" + h + "/" + format;
        synchronized (frameCache) {
            byte[][] frames = frameCache.get(key);
            if (frames == null) {
                frames = new byte[LOOP_FRAMES][];
                frameCache.put(key, frames);
            }
            if (frames[index] == null) {
                int[] argb = drawFrame(w, h, index);
                frames[index] = format == FRAME_FORMAT_MJPEG ? toJpeg(argb, w, h) : toYuyv(argb, w, h);
            }
            return frames[index];
        }
    }

    /** Colour bars with a white band that moves down one step per loop frame. */
    private static int[] drawFrame(int w, int h, int index) {
        final int[] bars = {0xFFFFFFFF, 0xFFFFFF00, 0xFF00FFFF, 0xFF00FF00,
                0xFFFF00FF, 0xFFFF0000, 0xFF0000FF, 0xFF000000};
        int[] argb = new int[w * h];
        int bandTop = h * index / LOOP_FRAMES;
        int bandBottom = bandTop + h / 16;
        for (int y = 0; y < h; y++) {
            boolean band = y >= bandTop && y < bandBottom;
            for (int x = 0; x < w; x++) {
                argb[y * w + x] = band ? 0xFFFFFFFF : bars[x * bars.length / w];
            }
        }
        return argb;
    }

    private static byte[] toJpeg(int[] argb, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    /** Packed YUYV 4:2:2 (Y0 U Y1 V per pixel pair), BT.601 limited range. */
    private static byte[] toYuyv(int[] argb, int w, int h) {
        byte[] yuyv = new byte[w * h * 2];
        int o = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x += 2) {
                int c0 = argb[y * w + x];
                int c1 = argb[y * w + Math.min(x + 1, w - 1)];
                int r = (((c0 >> 16) & 0xFF) + ((c1 >> 16) & 0xFF)) / 2;
                int g = (((c0 >> 8) & 0xFF) + ((c1 >> 8) & 0xFF)) / 2;
                int b = ((c0 & 0xFF) + (c1 & 0xFF)) / 2;
                yuyv[o++] = (byte) luma(c0);
                yuyv[o++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                yuyv[o++] = (byte) luma(c1);
                yuyv[o++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
            }
        }
        return yuyv;
    }

    private static int luma(int c) {
        int r = (c >> 16) & 0xFF;
        int g = (c >> 8) & 0xFF;
        int b = c & 0xFF;
        return clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
