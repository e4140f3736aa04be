/*
 * Declares the native recording interface. startRecord opens an output, addFrame or addBitmapFrame
 * push frames tagged with a TYPE_ value and a rotation, isRecordStart reports state, and
 * stopRecord closes the output. The other methods convert or scale frames between Bitmap and YUV
 * buffers.
 */
package com.drasano.ffmpeg;

import android.graphics.Bitmap;

/**
 * Every method is static native, and this class has no System.loadLibrary call of its own, so the
 * library must already be loaded before any method here is called.
 */
public class NativeRecorder {

    // YUV420类型：YYYY YYYY UV UV(YUV420p),YYYY YYYY UVUV(YUV420sp)
    public static final int TYPE_YUV420 = 0;
    // YUV420类型：YYYY YYYY VUVU
    public static final int TYPE_NV21 = 1;
    // YUV420类型：YYYY YYYY UVUV
    public static final int TYPE_NV12 = 2;
    // YUV420类型：YYYY YYYY VV UU
    public static final int TYPE_YV12 = 3;

    /**
     * 开始录制
     */
    public static native int startRecord(final String outputUrl, int imgWidth, int imgHeight);

    /**
     * 添加帧数据
     */
    public static native int addFrame(final byte[] data, int type, int rotate);

    /**
     * bitmap转YUV数据
     */
    public static native int bitmapToYuv(final Bitmap bitmap, int imgWidth, int imgHeight, byte[] yuvBuffer, int type);

    /**
     * 添加bitmap帧数据
     */
    public static native int addBitmapFrame(final Bitmap bitmap, int type, int rotate);

    /**
     * bitmap转I420
     */
    public static native byte[] bitmapToI420(final Bitmap bitmap, int imgWidth, int imgHeight);

    /**
     * 是否录制中
     */
    public static native boolean isRecordStart();

    /**
     * 结束录制
     */
    public static native int stopRecord();

    /**
     * yuv 缩放
     */
    public static native int yuvScale(final byte[] in, int inWidth, int inHeight, byte[] out, int outWidth, int outHeight, final int type);

}
