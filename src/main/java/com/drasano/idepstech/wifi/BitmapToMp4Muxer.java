/*
 * Records bitmaps into an H.264 track of an MPEG-4 file using the platform MediaCodec encoder and
 * MediaMuxer. startRecord sets up an even-sized encoder and starts one background thread.
 * addBitmap feeds a queue of at most five bitmaps; the thread scales each one, converts it to the
 * YUV layout in GlobalState.supportFormat, queues it as encoder input and then drains encoded
 * output into the muxer. endRecord sets isEnd, so the thread sends an end-of-stream buffer and
 * drains, and waits for the thread before stopping and releasing the codec and muxer. The muxer
 * starts only once the encoder reports its output format.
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
import com.drasano.yuv.YuvUtils;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class BitmapToMp4Muxer implements IRecorder {
    private final String TAG = "ddlog";

    private MediaCodec mediaCodec;
    private MediaMuxer mediaMuxer;
    private YuvUtils yuvConverter;
    private final String FORMAT = "video/avc";
    private int mTrackIndex;
    /**
     * True once drainEncoder has added the track and started the muxer; finish checks it before
     * calling mediaMuxer.stop.
     */
    private boolean mMuxerStarted;
    /**
     * Written by finish on the caller's thread and read by the encode thread, hence volatile; it
     * turns the next input buffer the thread gets into an end-of-stream buffer.
     */
    private volatile boolean isEnd = false;
    private final int FPS = 25;
    /**
     * Microseconds to wait for a free encoder input buffer; drainEncoder uses its own, longer wait
     * for output.
     */
    final int TIMEOUT_USEC = 1500;
    private volatile boolean isRunning;
    private Thread encodeThread;
    /**
     * Filled by addBitmap and emptied by the encode thread; LinkedBlockingQueue lets both threads
     * use it without extra locking.
     */
    private volatile Queue<Bitmap> frames;
    private int recordWidth;
    private int recordHeight;
    private Bitmap tempBitmap;

    public BitmapToMp4Muxer() {
        frames = new LinkedBlockingQueue<>();
    }

    /**
     * The color format comes from GlobalState.supportFormat, and a value of -1 releases the codec
     * and throws before the muxer is created. Bit rate is five bits per pixel per second, so
     * 1280x720 asks for 4,608,000 bits per second, and a key frame is requested every second at 25
     * frames per second.
     */
    private void init(String path, int width, int height, OnRecordingStateListener onRecordingStateListener) throws Exception {
        DDLog.i("录像分辨率:" + width + "x" + height);
        DDLog.i("录像yuv 格式:" + GlobalState.supportFormat.name());
        // Odd sizes are rounded down to even because 4:2:0 YUV halves both width and height for
        // chroma, e.g. 1281x721 becomes 1280x720, for the encoder and the scaled frames alike.
        if ((width & 1) == 1) {
            width -= 1;
        }
        if ((height & 1) == 1) {
            height -= 1;
        }
        // The encode thread scales every bitmap to these values, so they must equal the size given
        // to the encoder below.
        recordWidth = width;
        recordHeight = height;

        mediaCodec = MediaCodec.createEncoderByType(FORMAT);
        int colorFormat = GlobalState.supportFormat.getFormat();
        if (colorFormat == -1) {
            mediaCodec.release();
            throw new ColorFormatNotSupportException("");
        }

        yuvConverter = new YuvUtils();
        mediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(FORMAT, width, height);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 5);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        // With no surface the encoder takes raw YUV bytes through its input buffers, which is why
        // each bitmap is converted in software.
        mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();
        Log.e(TAG, "初始化编码器 colorFormat :" + colorFormat);
    }

    @Override
    public void startRecord(String path, int width, int height, OnRecordingStateListener onRecordingStateListener) throws Exception {
        recordWidth = width;
        recordHeight = height;
        // A new recording on this instance starts a new muxer and a new stream.
        mMuxerStarted = false;
        isEnd = false;
        init(path, width, height, onRecordingStateListener);
        encode();
    }

    @Override
    public synchronized void addBitmap(Bitmap bitmap) {
        try {
            if (frames.size() < 5) {
                frames.add(bitmap);
            }
        } catch (Exception e) {
            DDLog.e("添加图片错误；" + e.getMessage());
        }
    }

    @Override
    public void endRecord() {
        finish();
    }

    /**
     * Starts the single encode thread. Each pass takes at most one bitmap, encodes it and drains
     * output; with an empty queue the loop polls again at once until isEnd is set.
     */
    public void encode() {
        // Set before the thread starts, so an early finish still stops it.
        isRunning = true;
        encodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
                    // 旧系统只能通过缓冲区数组访问输入缓冲
                    ByteBuffer[] inputBuffers = null;
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        inputBuffers = mediaCodec.getInputBuffers();
                    }
                    // timeUs is the presentation time in microseconds, built from wall-clock gaps
                    // between obtained input buffers: buffers 40 ms apart advance it by 40,000, so
                    // playback follows the real arrival rate rather than FPS.
                    long timeUs = 0;
                    long startTime = System.currentTimeMillis();
                    while (isRunning) {
                        if (frames.size() > 0) {
                            tempBitmap = frames.remove();
                            if (tempBitmap.getWidth() != recordWidth || tempBitmap.getHeight() != recordHeight) {
                                // With filter false the scaling uses no bilinear filtering;
                                // bitmaps of any other size, including the odd sizes rounded down
                                // in init, are stretched to the encoder size.
                                tempBitmap = Bitmap.createScaledBitmap(tempBitmap, recordWidth, recordHeight, false);
                                DDLog.w("scale bitmap");
                            }
                            DDLog.w("bitmap:" + tempBitmap.getWidth() + "," + tempBitmap.getHeight());
                            long convertStart = System.currentTimeMillis();
                            byte[] bytes = bitmapToYuv(tempBitmap);
                            DDLog.e("转换耗时:" + (System.currentTimeMillis() - convertStart));
                            // A failed conversion drops this bitmap and the next pass takes the
                            // following one.
                            if (bytes == null) {
                                continue;
                            }
                            // If no input buffer frees up within 1500 microseconds the converted
                            // frame is discarded, not retried.
                            int inputBufferIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
                            if (inputBufferIndex >= 0) {
                                long endTime = System.currentTimeMillis();
                                timeUs += (endTime - startTime) * 1000;
                                startTime = endTime;
                                // Once isEnd is set, the frame just converted is not encoded; its
                                // input buffer carries only the end-of-stream flag, and clearing
                                // isRunning makes this the last pass.
                                if (isEnd) {
                                    mediaCodec.queueInputBuffer(inputBufferIndex,
                                            0,
                                            0,
                                            timeUs,
                                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    isRunning = false;
                                    drainEncoder(true, mBufferInfo);
                                } else {
                                    ByteBuffer buffer = null;
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                                        buffer = inputBuffers[inputBufferIndex];
                                    } else {
                                        buffer = mediaCodec.getInputBuffer(inputBufferIndex);
                                    }
                                    // clear resets position and limit so the data starts at offset
                                    // 0, matching the offset passed to queueInputBuffer; a
                                    // 1280x720 frame puts 1,382,400 bytes.
                                    buffer.clear();
                                    buffer.put(bytes);
                                    mediaCodec.queueInputBuffer(inputBufferIndex,
                                            0,
                                            bytes.length,
                                            timeUs,
                                            0);
                                    // Draining after each frame frees output buffers; with false
                                    // the drain returns as soon as the encoder has nothing ready.
                                    drainEncoder(false, mBufferInfo);
                                }
                            } else {
                                DDLog.e("input buffer not available");
                            }
                        } else if (isEnd) {
                            // Nothing is queued: the empty end-of-stream buffer is sent here.
                            int inputBufferIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
                            if (inputBufferIndex >= 0) {
                                mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                isRunning = false;
                                drainEncoder(true, mBufferInfo);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception ends the thread after logging; finish still joins it and
                    // releases the codec and muxer.
                    DDLog.w("编码错误:" + e.getMessage());
                }
            }
        });
        encodeThread.start();
    }

    public void finish() {
        // Returns at once when no encode loop is running, for example before startRecord.
        if (!isRunning) {
            return;
        }
        // The thread ends the stream and drains the encoder before the codec and muxer stop.
        isEnd = true;
        try {
            // Blocks until the thread has sent end-of-stream and drained, so stop and release
            // never run while the thread still uses the codec or muxer.
            encodeThread.join();
        } catch (InterruptedException e) {
        }
        if (mediaCodec != null) {
            mediaCodec.stop();
            mediaCodec.release();
        }
        if (mediaMuxer != null) {
            try {
                // MediaMuxer.stop throws if start was never called, which is the case when no
                // output format arrived. Then the muxer is only released.
                if (mMuxerStarted) {
                    mediaMuxer.stop();
                }
                mediaMuxer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.e(TAG, "record finish");
    }

    /**
     * 释放编码器，并尝试处理所有剩余数据。
     *
     * @param endOfStream 指示录制是否已结束，因此在返回之前应发出EOF
     *                    刷新剩余数据.
     */
    private void drainEncoder(boolean endOfStream, MediaCodec.BufferInfo bufferInfo) {
        try {
            // Shadows the field with a longer wait; with endOfStream false a single 10 ms wait
            // with no output ends the drain.
            final int TIMEOUT_USEC = 10000;

            ByteBuffer[] encoderOutputBuffers = null;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                encoderOutputBuffers = mediaCodec.getOutputBuffers();
            }

            if (endOfStream) {

                mediaCodec.signalEndOfInputStream();
            }

            while (true) {
                int encoderStatus = mediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                // With endOfStream true the loop keeps polling until a buffer flagged
                // end-of-stream arrives; only that or an exception ends it.
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream) {
                        break;      // 超时，但为时过早
                    } else {
                        Log.e(TAG, "no output available, spinning to await EOS");
                    }
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // A muxer accepts tracks only before start, so the first format change adds
                    // the one video track and starts the muxer; a second one throws into the catch
                    // below.
                    if (mMuxerStarted) {
                        throw new RuntimeException("format changed twice");
                    }
                    MediaFormat newFormat = mediaCodec.getOutputFormat();
                    mTrackIndex = mediaMuxer.addTrack(newFormat);
                    mediaMuxer.start();
                    mMuxerStarted = true;
                } else if (encoderStatus < 0) {
                    Log.e(TAG, "unexpected result from encoder.dequeueOutputBuffer: " +
                            encoderStatus);
                    // 让它超时...
                } else {
                    ByteBuffer encodedData = null;
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        encodedData = encoderOutputBuffers[encoderStatus];
                    } else {
                        encodedData = mediaCodec.getOutputBuffer(encoderStatus);
                    }
                    if (encodedData == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                                " was null");
                    }

                    // For H.264 the codec-config buffer holds the parameter sets, which the muxer
                    // already has from the output format, so a size of 0 keeps them out of the
                    // samples while the buffer is still released.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Log.e(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                        bufferInfo.size = 0;
                    }

                    if (bufferInfo.size != 0) {
                        if (!mMuxerStarted) {
                            throw new RuntimeException("muxer hasn't started");
                        }

                        // Position and limit expose exactly the valid bytes, e.g. offset 0 and
                        // size 5000 give bytes 0 to 4999 to writeSampleData.
                        encodedData.position(bufferInfo.offset);
                        encodedData.limit(bufferInfo.offset + bufferInfo.size);
                        try {
                            mediaMuxer.writeSampleData(mTrackIndex, encodedData, bufferInfo);

                        } catch (Exception e) {
                            Log.e(TAG, "writeSampleData failed: " + e.getMessage());
                        }


                    }

                    // Every dequeued index goes back to the codec whether or not it was written,
                    // or the encoder runs out of output buffers.
                    mediaCodec.releaseOutputBuffer(encoderStatus, false);

                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (!endOfStream) {
                            Log.e(TAG, "reached end of stream unexpectedly");
                        } else {
                            Log.e(TAG, "end of stream reached");
                        }
                        break;      // 离开编码循环
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so a drain failure returns to the encode loop
            // instead of ending it.
            Log.e(TAG, "" + e.getMessage());
        }
    }

    /**
     * Copies the bitmap's raw pixels with copyPixelsToBuffer and converts them with YuvUtils into
     * a width*height*3/2 buffer in the layout named by GlobalState.supportFormat; any exception
     * yields null, which the encode loop skips.
     */
    private byte[] bitmapToYuv(Bitmap bitmap) {
        byte[] bytes;
        try {
            ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(buffer);
            byte[] rgba = buffer.array();
            bytes = new byte[bitmap.getWidth() * bitmap.getHeight() * 3 / 2];
            switch (GlobalState.supportFormat) {

                case NV12:
                    yuvConverter.rgbToNV12(rgba, bitmap.getWidth(), bitmap.getHeight(), bytes);
                    break;
                case NV21:
                    yuvConverter.rgbToNV21(rgba, bitmap.getWidth(), bitmap.getHeight(), bytes);
                    break;
                case YUV420:
                    yuvConverter.rgbToI420(rgba, bitmap.getWidth(), bitmap.getHeight(), bytes);
                    break;
                case YV12:
                    yuvConverter.rgbToYV12(rgba, bitmap.getWidth(), bitmap.getHeight(), bytes);
                    break;
            }
        } catch (Exception e) {
            return null;
        }

        return bytes;
    }

    /**
     * Maps the configured format to a NativeRecorder type constant, falling back to TYPE_YUV420
     * for anything else.
     */
    private int getYuvType() {
        switch (GlobalState.supportFormat) {
            case YV12:
                return NativeRecorder.TYPE_YV12;
            case NV12:
                return NativeRecorder.TYPE_NV12;
            case NV21:
                return NativeRecorder.TYPE_NV21;
            case YUV420:
                return NativeRecorder.TYPE_YUV420;
            default:
                return NativeRecorder.TYPE_YUV420;
        }
    }

    @Override
    public int getRecordTime() {
        return 0;
    }

    @Override
    public void addYuvData(byte[] y, byte[] u, byte[] v, int width, int height) {

    }

}
