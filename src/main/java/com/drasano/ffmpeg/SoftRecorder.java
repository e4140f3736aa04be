/*
 * Native software encoder: initRecorder sets size, rate and output, sendFrame adds timestamped
 * frames, and stopRecord ends.
 */
package com.drasano.ffmpeg;

/**
 * 软编码
 */
public class SoftRecorder {

    public static native void initRecorder(int width, int height, int fps, String url);

    public static native void sendFrame(byte[] data, long timestamp);

    public static native void stopRecord();

}
