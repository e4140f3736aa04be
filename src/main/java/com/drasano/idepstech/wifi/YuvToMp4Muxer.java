/*
 * Records an MP4 from YUV frames by feeding a background H.264 MediaCodec encoder and writing its
 * output through MediaMuxer. startRecord configures the codec and muxer in init, then encode
 * starts a thread that takes frames from the yuvFrames and yuvSizes queues that addYuvData fills.
 * Each frame is converted to GlobalState.supportFormat, scaled natively when its size differs,
 * queued into the encoder, and followed by drainEncoder, which passes encoded samples to the
 * muxer. The muxer's track is added and started only when the encoder reports its output format.
 * endRecord calls finish, which signals the thread through isEnd, waits for it to send end of
 * stream, then stops and releases codec and muxer.
 */
package com.drasano.idepstech.wifi;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.exceptions.ColorFormatNotSupportException;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.ffmpeg.NativeRecorder;
import com.drasano.idepstech.utils.YuvTransformer;
import com.drasano.yuv.YuvUtils;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Description: yuv 转mp4
 */
public class YuvToMp4Muxer implements IRecorder {
    private final String TAG = "ddlog";
    /**
     * Written by finish on the caller's thread and read by the encode thread; volatile makes the
     * write visible across threads.
     */
    private volatile boolean isEnd = false;


    /**
     * yuvWidth and yuvHeight hold the size of the frame currently being encoded, taken from
     * yuvSizes.
     */
    private int yuvWidth;
    private int yuvHeight;
    private OnRecordingStateListener recordingStateListener;
    private long timeBegin;
    /**
     * The encoder's frame size. startRecord stores the raw size, then init replaces it with even
     * values.
     */
    private int recordWidth;
    private int recordHeight;


    /**
     * Y, U and V planes of the frame the encode thread has just taken from yuvFrames.
     */
    private byte[][] tempYuv;
    private final String FORMAT = "video/avc"; // H.264 Advanced Video

    private YuvUtils yuvConverter;
    private MediaCodec mediaCodec;
    private MediaMuxer mediaMuxer;
    /**
     * Track returned by addTrack, used for every writeSampleData call.
     */
    private int mTrackIndex;
    /**
     * Last whole-second count reported to the listener; getRecordTime returns it.
     */
    private int recordTime;
    private final int FPS = 25;

    /**
     * Microseconds to wait for a free input buffer, so 1.5 ms.
     */
    final int TIMEOUT_USEC = 1500;

    /**
     * The queues are LinkedBlockingQueue, which is thread-safe, so the caller's thread can add
     * while the encode thread removes.
     */
    public YuvToMp4Muxer() {
        this.frames = new LinkedBlockingQueue<>();
        this.yuvFrames = new LinkedBlockingQueue<>();
        this.recordTime = 0;
    }

    // The size of each queued frame, in step with yuvFrames.
    private final Queue<int[]> yuvSizes = new LinkedBlockingQueue<>();

    /**
     * Filled by addBitmap, which keeps at most five bitmaps.
     */
    private volatile Queue<Bitmap> frames;
    private volatile Queue<byte[][]> yuvFrames;
    private Thread encodeThread;
    /**
     * True from encode until the encode thread queues end of stream. finish tests it to decide
     * whether there is anything to stop.
     */
    private volatile boolean isRunning;
    private boolean mMuxerStarted;


    /**
     * Bit rate is width*height*5 bits per second, so 1280x720 gives 4,608,000. An I-frame interval
     * of 1 second at 25 fps gives a key frame about every 25 frames.
     */
    private void init(String outPath, int width, int height) throws Exception {
        DDLog.i("录像分辨率:" + width + "x" + height);
        DDLog.i("录像yuv 格式:" + GlobalState.supportFormat.name());
        // yuv 要求是必须是偶数
        if ((width & 1) == 1) {
            // For 1281x721 the encoder is configured, and frames are scaled, at 1280x720.
            width--;
        }
        // Same evenness rule for height: 721 becomes 720.
        if ((height & 1) == 1) {
            height--;
        }
        recordWidth = width;
        recordHeight = height;
        mediaCodec = MediaCodec.createEncoderByType(FORMAT);
        int colorFormat = GlobalState.supportFormat.getFormat();
        // A format value of -1 aborts before the muxer is created. The encoder created just above
        // is released first, so it is not left allocated.
        if (colorFormat == -1) {
            mediaCodec.release();
            throw new ColorFormatNotSupportException("");
        }
        this.yuvConverter = new YuvUtils();
        // Creates the output file at outPath; no sample is written until drainEncoder adds the
        // track.
        mediaMuxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        final MediaFormat format = MediaFormat.createVideoFormat(FORMAT, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 5); // 比特率
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        // MediaCodec must be configured before start, and must be started before any buffer can be
        // dequeued.
        mediaCodec.start();

        Log.e(TAG, "初始化编码器 colorFormat :" + colorFormat);
    }

    @Override
    public void startRecord(String videoSavePath, int width, int height, OnRecordingStateListener listener) throws Exception {
        // These raw values are overwritten with even ones inside init.
        this.recordWidth = width;
        this.recordHeight = height;
        this.recordingStateListener = listener;
        this.recordTime = 0;
        // A new recording on this instance starts a new muxer and a new stream.
        mMuxerStarted = false;
        isEnd = false;
        this.init(videoSavePath, width, height);
        // timeBegin is set after the thread starts, and the progress seconds in addYuvData are
        // measured from it.
        encode();
        timeBegin = System.nanoTime();
    }


    @Override
    public synchronized void addBitmap(Bitmap rgb888) {
        try {
            if (frames.size() < 5) {//最多容纳5个bitmap
                frames.add(rgb888);
            }
        } catch (Exception e) {
            DDLog.e("添加图片错误；" + e.getMessage());
        }
    }

    @Override
    public void addYuvData(byte[] y, byte[] u, byte[] v, int width, int height) {
        try {
            // Frames that arrive while five are queued are dropped, which bounds memory when
            // encoding falls behind. Each frame's size is queued with it.
            if (yuvFrames.size() < 5) {
                // The size is added before the frame, so whenever the encode thread sees a frame
                // in yuvFrames, its size is already in yuvSizes.
                this.yuvSizes.add(new int[]{width, height});
                this.yuvFrames.add(new byte[][]{y, u, v});
            }
            // Elapsed nanoseconds divided down to whole seconds, truncated: 2.7 s gives 2. The
            // listener fires only when that count changes, about once a second, whether or not
            // this frame was queued.
            int second = (int) ((System.nanoTime() - timeBegin) / 1000 / 1000 / 1000);
            if (recordingStateListener != null && second != recordTime) {
                recordingStateListener.OnRecordProgress(second);
                recordTime = second;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void endRecord() {
        finish();
    }

    /**
     * The encode thread owns mediaCodec and mediaMuxer until it queues end of stream and clears
     * isRunning. After that, finish may stop and release them.
     */
    public void encode() {
        // Set before the thread starts, so an early finish still stops it.
        isRunning = true;
        encodeThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    ByteBuffer[] inputBuffers = null;
                    // On API 21 and below the input buffer array is fetched once and indexed by
                    // buffer index. Later versions fetch each buffer with getInputBuffer.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        inputBuffers = mediaCodec.getInputBuffers();
                    }
                    // Presentation times are microseconds since the thread started, taken from the
                    // clock rather than a frame count, so gaps between arriving frames become gaps
                    // in the video.
                    long startTime = System.nanoTime();
                    while (isRunning) {
                        // The queue is polled every 2 ms when empty. Once finish sets isEnd, the
                        // next frame taken, or an empty queue, ends the stream, so finish waits
                        // for at most the frame in hand and one more.
                        if (yuvFrames.size() > 0) {
                            // Removing from both queues together keeps each frame paired with the
                            // size that addYuvData queued for it.
                            tempYuv = yuvFrames.remove();
                            int[] size = yuvSizes.remove();
                            yuvWidth = size[0];
                            yuvHeight = size[1];
                            byte[] scaledYuv = null;
                            if (yuvWidth == recordWidth && yuvHeight == recordHeight) {
                                //宽高一致
                                scaledYuv = YuvTransformer.yuv420To(tempYuv[0],
                                        tempYuv[1], tempYuv[2], yuvWidth, yuvHeight, GlobalState.supportFormat);


                            } else {
                                // 分辨率 不一致 ，先转成 YUV420 格式 然后 放进去底层放大
                                int len = (recordWidth * recordHeight * 3 / 2);
                                // For a differing size, len is recordWidth*recordHeight*3/2, so
                                // 1280x720 gives 1,382,400 bytes. The frame is first made planar
                                // YUV420, then NativeRecorder.yuvScale resizes it into scaledYuv
                                // in the layout that getYuvType names.
                                byte[] yuv420 = YuvTransformer.yuv420To(tempYuv[0],
                                        tempYuv[1], tempYuv[2], yuvWidth, yuvHeight, GlobalState.YUV_FORMAT.YUV420);
                                scaledYuv = new byte[len];
                                DDLog.w("开始转换 转换前：" + yuvWidth + "," + yuvHeight + " ; 转换后: " + recordWidth + "," + recordHeight);
                                NativeRecorder.yuvScale(yuv420, yuvWidth, yuvHeight, scaledYuv, recordWidth, recordHeight, getYuvType());
                            }

                            if (scaledYuv != null) { //如果转换成功 才放入编码
                                // If no input buffer frees up within 1.5 ms, the frame is logged
                                // and dropped.
                                int index = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
                                if (index >= 0) {
                                    long presentationTimeUs = (System.nanoTime() - startTime) / 1000;
                                    // Once isEnd is set, this frame is not encoded: its buffer is
                                    // queued empty with the end-of-stream flag.
                                    if (isEnd) {
                                        //录制结束
                                        mediaCodec.queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                        // Clearing isRunning ends the while loop after the final
                                        // drain, which lets finish's join return.
                                        isRunning = false;
                                        drainEncoder(true, bufferInfo);
                                        continue;
                                    }
                                    ByteBuffer inputBuffer;
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                                        inputBuffer = inputBuffers[index];
                                    } else {
                                        inputBuffer = mediaCodec.getInputBuffer(index);
                                    }
                                    // clear resets position and limit, so the frame is copied from
                                    // the start of the buffer.
                                    inputBuffer.clear();
                                    inputBuffer.put(scaledYuv);

                                    mediaCodec.queueInputBuffer(index, 0, scaledYuv.length, presentationTimeUs, 0);
                                    // Draining after each input keeps encoded output from piling
                                    // up inside the codec.
                                    drainEncoder(false, bufferInfo);

                                } else {
                                    DDLog.e("input buffer not available");
                                }
                            }

                        } else if (isEnd) {
                            // Nothing is queued: an empty buffer carries the end-of-stream flag,
                            // and the encoder is drained until that flag comes out.
                            int index = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
                            // When no input buffer is free, the loop repeats and tries again,
                            // since isRunning is still true.
                            if (index >= 0) {
                                mediaCodec.queueInputBuffer(index, 0, 0, (System.nanoTime() - startTime) / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                isRunning = false;
                                drainEncoder(true, bufferInfo);
                            }
                        } else {
                            // Nothing is queued and no stop was requested, so the thread waits 2
                            // ms before polling again.
                            Thread.sleep(2);
                        }
                    }
                } catch (Exception e) {
                    // Any exception ends the thread with isRunning still true. finish then still
                    // joins, which returns at once, and releases codec and muxer.
                    DDLog.w("编码错误:" + e.getMessage());
                }
            }
        });
        encodeThread.start();
    }


    /**
     * Setting isEnd and then joining lets the encode thread end the stream and drain the encoder
     * before the codec and muxer are stopped beneath it. This does nothing when no recording is
     * running.
     */
    public void finish() {
        // Only an active recording is stopped, so a second call, or a call before startRecord,
        // does nothing.
        if (isRunning) {
            isEnd = true;

            try {
                DDLog.e("stop encode");
                encodeThread.join();
            } catch (Exception e) {

            }
            DDLog.e("释放编码器");
            if (mediaCodec != null) {
                try {
                    DDLog.e("释放编码器0");
                    // On one device model the codec is neither stopped nor released; only the
                    // reference is cleared.
                    if ("Redmi Note 8".equals(Build.MODEL)) {
                        //红米故意禁止释放
                    } else {

                        DDLog.e("释放编码器0.5");
                        mediaCodec.stop();
                        DDLog.e("释放编码器1");

                        mediaCodec.release();
                    }
                    DDLog.e("释放编码器2");

                    mediaCodec = null;
                } catch (Exception e) {
                    DDLog.e("释放编码器错误1:" + e.getMessage());
                }
            }
            DDLog.e("释放混合器");

            if (mediaMuxer != null) {

                try {
                    // The muxer starts only on the encoder's first format change. Stopping one
                    // that never started throws, so an unstarted muxer is only released.
                    if (mMuxerStarted) {
                        mediaMuxer.stop();
                    }
                    mediaMuxer.release();
                } catch (Exception e) {
                    DDLog.e("释放编码器错误2:" + e.getMessage());
                }
            }
            // Resets the progress count, so getRecordTime returns 0 after a recording ends.
            recordTime = 0;
            Log.e(TAG, "录制结束");
        }
    }


    /**
     * Each dequeue waits up to 10 ms. Without end of stream, the loop returns at the first empty
     * wait, so a mid-recording drain takes only what is ready. With end of stream, it keeps
     * waiting until an output buffer carries the end-of-stream flag.
     */
    private void drainEncoder(boolean isEndOfStream, MediaCodec.BufferInfo bufferInfo) {
        try {
            ByteBuffer[] encoderOutputBuffers = null;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                encoderOutputBuffers = mediaCodec.getOutputBuffers();
            }
            if (isEndOfStream) {
                mediaCodec.signalEndOfInputStream();
            }
            while (true) {
                int index = mediaCodec.dequeueOutputBuffer(bufferInfo, 10000);//10000,microseconds,10毫秒
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!isEndOfStream) {
                        break;
                    } else {
                        Log.e(TAG, "no output available, spinning to await EOS");
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer needs the encoder's actual output format for its track, so the
                    // track is added and the muxer started here, once. A second format change
                    // throws and ends this drain through the outer catch.
                    if (mMuxerStarted) {
                        throw new RuntimeException("format changed twice");
                    }

                    MediaFormat writeFormat = mediaCodec.getOutputFormat();
//初始化MediaMuxer
                    mTrackIndex = mediaMuxer.addTrack(writeFormat);
                    mediaMuxer.start();
                    mMuxerStarted = true;
                } else if (index < 0) {
                    Log.e(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + index);

                } else {
                    ByteBuffer encoderOutputBuffer;
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        encoderOutputBuffer = encoderOutputBuffers[index];
                    } else {
                        encoderOutputBuffer = mediaCodec.getOutputBuffer(index);
                    }
                    if (encoderOutputBuffer == null) {
                        throw new RuntimeException("encoderOutputBuffer " + index + " was null");
                    }
                    // Codec config data has its size set to 0, so it is not written as a sample;
                    // the muxer gets that data through the output format passed to addTrack.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Log.e(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                        bufferInfo.size = 0;
                    }
                    if (bufferInfo.size != 0) {
                        if (!mMuxerStarted) {
                            throw new RuntimeException("muxer hasn't started");
                        }
                        // Position and limit confine the buffer to the bytes bufferInfo describes
                        // before they are written.
                        encoderOutputBuffer.position(bufferInfo.offset);
                        encoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        try {
                            //写入文件
                            mediaMuxer.writeSampleData(mTrackIndex, encoderOutputBuffer, bufferInfo);
                        } catch (Exception e) {
                            Log.e(TAG, "writeSampleData failed: " + e.getMessage());

                        }
                    }

                    // Every dequeued output buffer goes back to the codec, whether or not it was
                    // written.
                    mediaCodec.releaseOutputBuffer(index, false);

                    // The end-of-stream flag ends the drain whichever mode it was called in.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (!isEndOfStream) {
                            Log.e(TAG, "reached end of stream unexpectedly");
                        } else {
                            Log.e(TAG, "end of stream reached");
                        }
                        break;      // out of while
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends this drain and is only logged; the caller carries on.
            Log.e(TAG, "" + e.getMessage());

        }


    }

    /**
     * Copies the bitmap's pixels into a heap buffer and converts them into width*height*3/2 bytes
     * in the current format: 640x480 gives 460,800 bytes. Returns null if any step throws.
     */
    private byte[] bitmapToYuv(Bitmap bitmap) {
        try {
            ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(buffer);
            byte[] rgbData = buffer.array();
            byte[] yuvData = new byte[bitmap.getWidth() * bitmap.getHeight() * 3 / 2];
            switch (GlobalState.supportFormat) {
                case NV12:
                    yuvConverter.rgbToNV12(rgbData, bitmap.getWidth(), bitmap.getHeight(), yuvData);
                    break;
                case NV21:
                    yuvConverter.rgbToNV21(rgbData, bitmap.getWidth(), bitmap.getHeight(), yuvData);
                    break;
                case YUV420:
                    yuvConverter.rgbToI420(rgbData, bitmap.getWidth(), bitmap.getHeight(), yuvData);
                    break;
                case YV12:
                    yuvConverter.rgbToYV12(rgbData, bitmap.getWidth(), bitmap.getHeight(), yuvData);
                    break;
            }
            return yuvData;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps the chosen format to NativeRecorder's type constant for yuvScale, and falls back to
     * TYPE_YUV420 for any other value.
     */
    private int getYuvType() {
        switch (GlobalState.supportFormat) {
            case NV12:
                return NativeRecorder.TYPE_NV12;
            case NV21:
                return NativeRecorder.TYPE_NV21;
            case YUV420:
                return NativeRecorder.TYPE_YUV420;
            case YV12:
                return NativeRecorder.TYPE_YV12;
        }
        return NativeRecorder.TYPE_YUV420;
    }


    @Override
    public int getRecordTime() {
        // Whole seconds last reported through addYuvData; 0 before the first second passes and
        // after finish.
        return recordTime;
    }
}
