/*
 * Records YUV frames through the native SoftRecorder with two chained threads. addYuvData queues
 * up to five frames with their sizes; scaleThread merges each frame's planes into I420, scales it
 * to the record size when it differs and moves it to encodeFrames, and encodeThread sends each
 * ready frame with a timestamp in milliseconds since startRecord, reporting whole seconds of
 * progress. Conversion and encoding run in parallel, and endRecord stops both loops, waits for
 * both threads, then stops the native recorder.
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

public class FFmpegRecorder1 implements IRecorder {
    private volatile Queue<byte[][]> yuvFrames;//解码完成队列
    private volatile Queue<byte[]> encodeFrames;
    // The size of each queued frame, in step with yuvFrames.
    private final Queue<int[]> yuvSizes = new LinkedBlockingQueue<>();

    private int recordWidth, recordHeight;
    private int yuvWidth, yuvHeight;
    private long timeStart;
    private OnRecordingStateListener recordingStateListener;

    public FFmpegRecorder1() {
        yuvFrames = new LinkedBlockingQueue<>();
        encodeFrames = new LinkedBlockingQueue<>();
    }

    @Override
    public void startRecord(String outPath, int width, int height, OnRecordingStateListener onRecordingStateListener) throws Exception {
        recordWidth = width;
        recordHeight = height;
        recordingStateListener = onRecordingStateListener;
        timeStart = System.currentTimeMillis();
        // The native recorder is set up before the threads start, so no frame is sent before it
        // exists.
        SoftRecorder.initRecorder(width, height, 0, outPath);
        isRecord = true;
        encodeThread.start();
        // Both thread objects are created with the instance and a Thread can be started only once,
        // so each instance serves one recording.
        scaleThread.start();
    }

    @Override
    public void addBitmap(Bitmap bitmap) {

    }

    @Override
    public void addYuvData(byte[] yuvY, byte[] yuvU, byte[] yuvV, int width, int height) {
        try {
            if (yuvFrames.size() < 5) {
                // The size is queued before the planes, so scaleThread always finds the matching
                // size once it sees a frame.
                yuvSizes.add(new int[]{width, height});
                yuvFrames.add(new byte[][]{yuvY, yuvU, yuvV});
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void endRecord() {
        try {
            isRecord = false;
            // Both threads are joined before stopRecord, so no sendFrame is in progress when the
            // native recorder stops; frames left in either queue are discarded.
            encodeThread.join();
            scaleThread.join();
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
            byte[] yuvDatas;
            while (isRecord) {
                if (encodeFrames.size() > 0) {
                    yuvDatas = encodeFrames.remove();
                    // The timestamp is taken at encode time, so time a frame spent in either queue
                    // is not counted.
                    long timeMillis = System.currentTimeMillis() - timeStart;
                    DDLog.e("开始编码");
                    SoftRecorder.sendFrame(yuvDatas, timeMillis);
                    recordingStateListener.OnRecordProgress((int) (timeMillis / 1000));
                } else {
                    try {
                        Thread.sleep(5);
                    } catch (Exception e) {
                    }
                }
            }
        }
    });

    private Thread scaleThread = new Thread(new Runnable() {
        @Override
        public void run() {
            byte[][] yuvBytes;
            byte[] yuvDatas, yuv420;
            while (isRecord) {
                if (yuvFrames.size() > 0) {
                    yuvBytes = yuvFrames.remove();
                    // Frame and size are removed before the capacity check, so a frame that
                    // arrives while encodeFrames holds five is consumed and dropped.
                    int[] size = yuvSizes.remove();
                    yuvWidth = size[0];
                    yuvHeight = size[1];
                    if (encodeFrames.size() < 5) {
                        yuv420 = YuvTransformer.yuv420To(yuvBytes[0], yuvBytes[1], yuvBytes[2],
                                yuvWidth, yuvHeight, GlobalState.YUV_FORMAT.YUV420);

                        if (yuvWidth != recordWidth || yuvHeight != recordHeight) {
                            // An I420 frame needs width*height*3/2 bytes, e.g. 1,382,400 for a
                            // 1280x720 recording.
                            yuvDatas = new byte[recordWidth * recordHeight * 3 / 2];
                            DDLog.w("开始转换 转换前：" + yuvWidth + "," + yuvHeight + " ; 转换后: " + recordWidth + "," + recordHeight);
                            NativeRecorder.yuvScale(yuv420, yuvWidth, yuvHeight, yuvDatas, recordWidth, recordHeight, NativeRecorder.TYPE_YUV420);
                        } else {
                            yuvDatas = yuv420;
                        }

                        encodeFrames.add(yuvDatas);
                    }
                } else {
                    try {
                        // A shorter sleep than the encode loop's 5 ms, so waiting input is picked
                        // up sooner.
                        Thread.sleep(3);
                    } catch (Exception e) {
                    }
                }
            }
        }
    });
}
