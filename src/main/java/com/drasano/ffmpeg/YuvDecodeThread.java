/*
 * Turns queued Y, U and V planes into NV21 on a worker thread and reports each frame twice through
 * OnDecodeCallback: once as a Bitmap and once as a byte array laid out again for
 * GlobalState.supportFormat. addYuvData queues a plane triple and notifies, and the worker drains
 * the queue under the same lock, then waits. stop clears the queue and wakes the worker so that it
 * exits.
 */
package com.drasano.ffmpeg;

import android.graphics.Bitmap;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.NV21ToBitmap;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class YuvDecodeThread {

    private Thread decodeThread;
    private Bitmap callbackBitmap;
    private volatile Queue<byte[][]> yuvData = new LinkedBlockingQueue<>();
    private boolean isRunning = false;
    private OnDecodeCallback callback;
    private byte[] lock = new byte[1];
    private NV21ToBitmap nv21ToBitmap;
    private int width, height;

    public YuvDecodeThread(NV21ToBitmap nv21ToBitmap, int width, int height, OnDecodeCallback callback) {
        this.width = width;
        this.height = height;
        this.callback = callback;
        this.nv21ToBitmap = nv21ToBitmap;
    }

    public void start() {
        // A new worker is created only when none exists or the last one was stopped; calling start
        // while one is running does nothing.
        if (decodeThread == null || !isRunning) {
            isRunning = true;
            decodeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (isRunning) {
                        synchronized (lock) {

                            try {
                                // 判断接收的数据
                                while (yuvData.size() > 0) {
                                    byte[][] data = yuvData.remove();
                                    // Luma takes width*height bytes and chroma takes half that
                                    // again; at 640x480 that is 307200 + 76800 + 76800 = 460800.
                                    // Each of the u and v planes must hold at least width*height/4
                                    // bytes.
                                    byte[] nv21 = new byte[width * height + width * height / 4 + width * height / 4];
                                    System.arraycopy(data[0], 0, nv21, 0, width * height);
                                    // Putting V before U for each chroma sample gives the NV21
                                    // order that the bitmap converter is given.
                                    for (int i = 0; i < (width * height) / 4; i++) {

                                        nv21[(width * height) + 2 * i] = data[2][i];
                                        nv21[(width * height) + 2 * i + 1] = data[1][i];
                                    }

                                    callbackBitmap = nv21ToBitmap.nv21ToBitmap(nv21, width, height);
                                    if (callbackBitmap != null) {
                                        callback.onBitmapCallback(callbackBitmap);
                                    }

                                    // 对数据进行转码，重新构建YUV数据
                                    switch (GlobalState.supportFormat) {
                                        case YUV420:
                                            System.arraycopy(data[1], 0, nv21, (width * height), (width * height) / 4);
                                            System.arraycopy(data[2], 0, nv21, (width * height) + ((width * height) / 4), (width * height) / 4);
                                            break;
                                        case YV12:
                                            System.arraycopy(data[2], 0, nv21, (width * height), (width * height) / 4);
                                            System.arraycopy(data[1], 0, nv21, (width * height) + ((width * height) / 4), (width * height) / 4);
                                            break;
                                        case NV12:
                                            for (int i = 0; i < (width * height) / 4; i++) {

                                                nv21[(width * height) + 2 * i] = data[1][i];
                                                nv21[(width * height) + 2 * i + 1] = data[2][i];
                                            }
                                            break;
                                    }

                                    callback.onYuvCallback(nv21);
                                }

                                // wait releases the lock until addYuvData or stop notifies, and
                                // then the loop checks isRunning again.
                                lock.wait();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            });
            decodeThread.start();
        }
    }

    public void addYuvData(byte[] y, byte[] u, byte[] v) {
        synchronized (lock) {
            // The test size <= 5 still admits a sixth frame, so at most six wait; any further
            // frames are dropped without notice.
            if (yuvData.size() <= 5) {
                yuvData.add(new byte[][]{y, u, v});
                lock.notify();
            }
        }
    }

    public void stop() {
        synchronized (lock) {
            // Clearing the queue and notifying lets a waiting worker wake with nothing to convert
            // and leave its loop.
            isRunning = false;
            yuvData.clear();
            lock.notify();
        }
    }

    public interface OnDecodeCallback {

        void onBitmapCallback(Bitmap bitmap);

        void onYuvCallback(byte[] nv21);

    }

}
