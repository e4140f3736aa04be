/*
 * Callback interface that receives USB camera state changes and frames, each frame with its width,
 * its height and a flag for JPEG data.
 */
package com.drasano.idepstech.listeners;

import com.drasano.idepstech.broadcast.UsbCameraReceiver;

public interface OnUsbCameraListener {

    void onStateChanged(UsbCameraReceiver.UsbState state);
    void onFrameCallback(byte[] frame, boolean isJpeg, int width, int height);

}
