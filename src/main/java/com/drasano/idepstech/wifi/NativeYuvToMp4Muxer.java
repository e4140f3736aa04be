/*
 * Records YUV frames through the static NativeRecorder, which holds the recording state itself.
 * Frames and the stop call are passed on only while NativeRecorder reports that a recording has
 * started.
 */
package com.drasano.idepstech.wifi;

import android.graphics.Bitmap;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.drasano.ffmpeg.NativeRecorder;
import com.drasano.idepstech.utils.YuvTransformer;

public class NativeYuvToMp4Muxer implements IRecorder {

    private int recordWidth;
    private int recordHeight;

    @Override
    public void startRecord(final String savePath, int recordWidth, int recordHeight, OnRecordingStateListener listener) throws Exception{
        this.recordWidth = recordWidth;
        this.recordHeight = recordHeight;

        NativeRecorder.startRecord(savePath, recordWidth, recordHeight);
    }

    @Override
    public void addBitmap(Bitmap bitmap) {

    }

    @Override
    public void addYuvData(byte[] y, byte[] u, byte[] v,int width,int height) {
        if (NativeRecorder.isRecordStart()){
            // Merges the three planes into a single YUV420 buffer before passing it on, along with
            // the frame size.
            NativeRecorder.addFrame(YuvTransformer.yuv420To(y,u,v,width,height,GlobalState.YUV_FORMAT.YUV420),width,height);
        }
    }

    @Override
    public void endRecord() {
        if (NativeRecorder.isRecordStart())
            NativeRecorder.stopRecord();
    }

    @Override
    public int getRecordTime() {
        // Always returns 0 here.
        return 0;
    }
}
