/*
 * Static front end to native recording: start sets the flag and opens a recording, addData
 * forwards frames only while the flag is set, and stop clears the flag before closing, so a second
 * stop never reaches native code.
 */
package com.drasano.avi;

public class AviRecorder {

    private static boolean isStart = false;

    static {
        System.loadLibrary("ffmpeg");
    }

    public static void start(String path, int width, int height) {
        isStart = true;
        startRecord(path, width, height);
    }

    public static void addData(byte[] data) {
        if (isStart) {
            feedData(data, data.length);
        }
    }

    public static void stop() {
        if (isStart) {
            isStart = false;
            stopRecord();
        }
    }

    public static boolean isStart() {
        return isStart;
    }

    public static native void startRecord(String path, int width, int height);

    public static native void feedData(byte[] data, int length);

    public static native void stopRecord();

}
