package com.drasano.idepstech.wifi;

import android.graphics.Bitmap;

import com.torrelin.baselib.listeners.OnRecordingStateListener;

/**
 * A video recorder fed with frames, either as bitmaps or as I420 planes.
 */
public interface IRecorder {

    void startRecord(String path, int width, int height, OnRecordingStateListener listener) throws Exception;

    void addBitmap(Bitmap bitmap);

    void addYuvData(byte[] y, byte[] u, byte[] v, int width, int height);

    void endRecord();

    /**
     * Seconds recorded so far.
     */
    int getRecordTime();
}
