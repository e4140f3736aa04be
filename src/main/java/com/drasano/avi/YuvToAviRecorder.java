/*
 * Records frames at a fixed rate. addData replaces the current frame, and a worker thread launched
 * by start feeds whatever frame is current to native code once per interval, repeating a frame if
 * no newer one arrived. The flag and frame are volatile because the caller and the worker share
 * them. The thread object is created once per instance, so start can run only once per object.
 */
package com.drasano.avi;

import com.generalplus.ffmpegLib.DDLog;

public class YuvToAviRecorder {

    private volatile boolean isStart = false;
    private int fps = 0;
    private volatile byte[] yuvData = null;
    private Thread runningThread = new Thread(new Runnable() {
        @Override
        public void run() {
            long time = System.currentTimeMillis();
            // fps must be positive, since it is the divisor; at 25 fps the interval is 1000 / 25 =
            // 40 ms.
            final int delay = 1000 / fps;
            while (isStart) {
                try {
                    if (yuvData != null) {
                        feedData(yuvData, yuvData.length);
                        long feedTime = System.currentTimeMillis() - time;
                        DDLog.w("one frame Time :" + feedTime);
                        // Sleep only for the rest of the interval, so a feed that took 15 ms of a
                        // 40 ms interval sleeps 25 ms.
                        if (feedTime < delay) {
                            Thread.sleep(delay - feedTime);
                        }
                    } else {
                        Thread.sleep(delay);
                    }
                    time = System.currentTimeMillis();
                } catch (Exception e) {
                }
            }
        }
    });

    static {
        System.loadLibrary("ffmpeg");
    }

    public void start(String path, int width, int height, int fps) {
        isStart = true;
        this.fps = fps;
        startRecord(path, width, height, this.fps);
        runningThread.start();
    }

    public void addData(byte[] data) {
        if (isStart) {
            yuvData = data;
        }
    }

    public void stop() {
        if (isStart) {
            isStart = false;
            yuvData = null;
            // The worker ends its current feedData before the native stop.
            try {
                runningThread.join();
            } catch (InterruptedException e) {
            }
            stopRecord();
        }
    }

    public boolean isStart() {
        return isStart;
    }

    private static native void startRecord(String path, int width, int height, int fps);

    private static native void feedData(byte[] data, int length);

    private static native void stopRecord();

}
