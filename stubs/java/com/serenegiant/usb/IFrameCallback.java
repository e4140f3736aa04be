// Stand-in for the UVC camera library's frame callback (com.serenegiant.usb.IFrameCallback).
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    /**
     * One frame, on the camera's preview thread. The buffer is positioned at 0, with capacity
     * equal to the frame length; its bytes are shared with later frames, so only read them.
     */
    void onFrame(ByteBuffer frame);
}
