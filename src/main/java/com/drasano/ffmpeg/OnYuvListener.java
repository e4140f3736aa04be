/*
 * Receives one frame as separate Y, U and V planes together with its pixel size.
 */
package com.drasano.ffmpeg;

public interface OnYuvListener {
    void onYuvCallback(byte[] y, byte[] u, byte[] v, int width, int height);
}
