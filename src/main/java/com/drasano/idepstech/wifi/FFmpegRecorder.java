/*
 * Records YUV frames through the native SoftRecorder. addYuvData queues up to five frames with
 * their sizes; one thread started by startRecord merges each frame's three planes into I420 with
 * YuvTransformer, scales it to the record size if needed, and sends it with a timestamp in
 * milliseconds since startRecord, reporting whole seconds to the listener. endRecord stops the
 * loop, waits for the thread, then stops the native recorder.
 */
package com.drasano.idepstech.wifi;

import android.graphics.Bitmap;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.ffmpeg.NativeRecorder;
import com.drasano.ffmpeg.SoftRecorder;
import com.drasano.idepstech.utils.YuvTransformer;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class FFmpegRecorder implements IRecorder {
    private volatile Queue<byte[][]> yuvFrames;//解码完成队列
    private volatile Queue<byte[]> encodeFrames;
    // The size of each queued frame, in step with yuvFrames.
    private final Queue<int[]> yuvSizes = new LinkedBlockingQueue<>();

    private int recordWidth, recordHeight;
    private int yuvWidth, yuvHeight;
    private long timeStart;
    private OnRecordingStateListener recordingStateListener;

    public FFmpegRecorder() {
        yuvFrames = new LinkedBlockingQueue<>();
        encodeFrames = new LinkedBlockingQueue<>();
    }

    @Override
    public void startRecord(String outPath, int width, int height, OnRecordingStateListener onRecordingStateListener) throws Exception {
        recordWidth = width;
        recordHeight = height;
        recordingStateListener = onRecordingStateListener;
        timeStart = System.currentTimeMillis();
        // The native recorder is set up before isRecord is raised and the thread starts, so no
        // frame is sent before it exists.
        SoftRecorder.initRecorder(width, height, 0, outPath);
        isRecord = true;
        // The thread object is created with the instance and a Thread can be started only once, so
        // each instance serves one recording.
        encodeThread.start();
    }

    @Override
    public void addBitmap(Bitmap bitmap) {

    }

    @Override
    public void addYuvData(byte[] yuvY, byte[] yuvU, byte[] yuvV, int width, int height) {
        try {
            if (yuvFrames.size() < 5) {
                // The size is queued before the planes, so once the thread sees a frame its size
                // is already waiting; a full queue skips both together.
                yuvSizes.add(new int[]{width, height});
                yuvFrames.add(new byte[][]{yuvY, yuvU, yuvV});
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void endRecord() {
        try {
            // Clearing isRecord ends the loop after its current frame, and join waits for that, so
            // stopRecord never runs during sendFrame; frames still queued are discarded.
            isRecord = false;
            encodeThread.join();
            SoftRecorder.stopRecord();
            encodeFrames.clear();
            yuvFrames.clear();
        } catch (Exception e) {

        }
    }

    @Override
    public int getRecordTime() {
        // The cast applies to the millisecond difference before the division, so 65,432 ms gives
        // 65 seconds.
        return (int) (System.currentTimeMillis() - timeStart) / 1000;
    }

    private volatile boolean isRecord = false;

    private Thread encodeThread = new Thread(new Runnable() {
        @Override
        public void run() {
            byte[][] yuvBytes;
            byte[] yuvDatas, yuv420;
            while (isRecord) {
                if (yuvFrames.size() > 0) {
                    yuvBytes = yuvFrames.remove();
                    int[] size = yuvSizes.remove();
                    yuvWidth = size[0];
                    yuvHeight = size[1];
                    yuv420 = YuvTransformer.yuv420To(yuvBytes[0], yuvBytes[1], yuvBytes[2],
                            yuvWidth, yuvHeight, GlobalState.YUV_FORMAT.YUV420);

                    if (yuvWidth != recordWidth || yuvHeight != recordHeight) {
                        // An I420 frame needs width*height*3/2 bytes, e.g. 1,382,400 for a
                        // 1280x720 recording.
                        yuvDatas = new byte[recordWidth * recordHeight * 3 / 2];
                        DDLog.w("开始转换 转换前：" + yuvWidth + "," + yuvHeight + " ; 转换后: " + recordWidth + "," + recordHeight);
                        long scaleStart = System.currentTimeMillis();
                        NativeRecorder.yuvScale(yuv420, yuvWidth, yuvHeight, yuvDatas, recordWidth, recordHeight, NativeRecorder.TYPE_YUV420);
                        DDLog.e("转换耗时:" + (System.currentTimeMillis() - scaleStart));
                    } else {
                        yuvDatas = yuv420;
                    }

                    // The timestamp is taken when the frame is sent, so time spent waiting in the
                    // queue is not counted.
                    long timeMillis = System.currentTimeMillis() - timeStart;
                    long startTime = System.currentTimeMillis();
                    SoftRecorder.sendFrame(yuvDatas, timeMillis);
                    DDLog.e("编码耗时:" + (System.currentTimeMillis() - startTime));
                    recordingStateListener.OnRecordProgress((int) (timeMillis / 1000));
                } else {
                    try {
                        // Sleeping when the queue is empty keeps the loop from spinning.
                        Thread.sleep(5);
                    } catch (Exception e) {
                    }
                }
            }
        }
    });
}
