// Stand-in for the Wi-Fi camera SDK (com.wifiview.nativelibs.NativeLibs). No socket is opened and
// no native library is loaded: the camera is simulated in-process. The static nativeCmd* calls
// answer as the device would, and the preview yields generated JPEG frames (about 15 fps) at the
// current resolution. pressKey (the camera's remote key) and setDualCamera are test hooks.
package com.wifiview.nativelibs;

import android.graphics.Bitmap;

import com.torrelin.baselib.utils.DDLog;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NativeLibs {
    // modes the simulated camera offers: width, height, fps (640x480 twice, at two rates)
    private static final int[][] SINGLE_MODES = {
            {320, 240, 30}, {640, 480, 30}, {640, 480, 15}, {800, 600, 30}, {1024, 768, 30}, {1280, 720, 30}};
    // the modes a dual-lens camera reports
    private static final int[][] DUAL_MODES = {
            {640, 472, 30}, {640, 480, 30}, {1280, 480, 30}, {1280, 712, 30}, {1280, 720, 30}};
    private static volatile int[][] modes = SINGLE_MODES;
    private static final int FRAME_INTERVAL_MS = 66;
    // generated frames are cached per size and played in a loop
    private static final int LOOP_FRAMES = 4;
    private static final Map<String, byte[][]> frameCache = new HashMap<>();
    private static final ConcurrentLinkedQueue<Integer> pendingKeys = new ConcurrentLinkedQueue<>();

    private static volatile int curWidth = 640;
    private static volatile int curHeight = 480;

    private volatile boolean previewing;
    private long lastFrameTime;
    private int frameIndex;

    /**
     * Test hook: queues a press of the camera's remote key, returned once by
     * nativeCmdGetRemoteKey (1 photo, 2 video, 3 zoom in, 4 zoom out).
     */
    public static void pressKey(int key) {
        pendingKeys.add(key);
    }

    /** Test hook: the simulated camera reports the dual-lens modes (true) or the single ones. */
    public static void setDualCamera(boolean dual) {
        modes = dual ? DUAL_MODES : SINGLE_MODES;
    }

    /** Supported modes: [count], then per mode width lo, width hi, height lo, height hi, fps. */
    public static byte[] nativeCmdGetResolution(String ip) {
        byte[] data = new byte[1 + modes.length * 5];
        data[0] = (byte) modes.length;
        for (int i = 0; i < modes.length; i++) {
            int o = 1 + i * 5;
            data[o] = (byte) (modes[i][0] & 0xFF);
            data[o + 1] = (byte) ((modes[i][0] >> 8) & 0xFF);
            data[o + 2] = (byte) (modes[i][1] & 0xFF);
            data[o + 3] = (byte) ((modes[i][1] >> 8) & 0xFF);
            data[o + 4] = (byte) modes[i][2];
        }
        return data;
    }

    /** 1 when the camera has that size (the stream switches to it), else 0. */
    public static int nativeCmdSetResolution(String ip, int width, int height, int fps) {
        for (int[] mode : modes) {
            if (mode[0] == width && mode[1] == height) {
                synchronized (NativeLibs.class) {
                    curWidth = width;
                    curHeight = height;
                }
                DDLog.i("NativeLibs: resolution " + width + "x" + height);
                return 1;
            }
        }
        return 0;
    }

    public static int nativeCmdSetName(String ip, String name) {
        if (name == null || name.isEmpty()) {
            return 0;
        }
        DDLog.i("NativeLibs: wifi name set to " + name);
        return 1;
    }

    public static int nativeCmdSetPassword(String ip, String password) {
        if (password == null || password.isEmpty()) {
            return 0;
        }
        DDLog.i("NativeLibs: wifi password set");
        return 1;
    }

    public static int nativeCmdClearPassword(String ip) {
        DDLog.i("NativeLibs: wifi password cleared");
        return 1;
    }

    public static int nativeCmdSendReboot(String ip) {
        DDLog.i("NativeLibs: reboot");
        return 1;
    }

    /** The next queued key press, or 0 when no key was pressed. */
    public static int nativeCmdGetRemoteKey(String ip) {
        Integer key = pendingKeys.poll();
        return key != null ? key : 0;
    }

    public boolean startPreview() {
        synchronized (this) {
            previewing = true;
            lastFrameTime = 0;
        }
        return true;
    }

    public void stopPreview() {
        previewing = false;
    }

    /** One JPEG frame at the current resolution, or null when the next one is not due yet. */
    public byte[] getOneFrameBuffer() {
        int w;
        int h;
        int index;
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (!previewing || now - lastFrameTime < FRAME_INTERVAL_MS) {
                return null;
            }
            lastFrameTime = now;
            index = frameIndex;
            frameIndex = (frameIndex + 1) % LOOP_FRAMES;
        }
        synchronized (NativeLibs.class) {
            w = curWidth;
            h = curHeight;
        }
        return getFrame(w, h, index);
    }

    private static byte[] getFrame(int w, int h, int index) {
        String key = w + "x" + h;
        synchronized (frameCache) {
            byte[][] frames = frameCache.get(key);
            if (frames == null) {
                frames = new byte[LOOP_FRAMES][];
                frameCache.put(key, frames);
            }
            if (frames[index] == null) {
                frames[index] = toJpeg(drawFrame(w, h, index), w, h);
            }
            return frames[index];
        }
    }

    /** A grey-blue gradient with a white bar that moves right one step per loop frame. */
    private static int[] drawFrame(int w, int h, int index) {
        int[] argb = new int[w * h];
        int barLeft = w * index / LOOP_FRAMES;
        int barRight = barLeft + w / 16;
        for (int y = 0; y < h; y++) {
            int level = 40 + 160 * y / h;
            for (int x = 0; x < w; x++) {
                boolean bar = x >= barLeft && x < barRight;
                argb[y * w + x] = bar ? 0xFFFFFFFF : 0xFF000000 | (level / 2 << 16) | (level << 8) | (255 - level / 2);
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
}
