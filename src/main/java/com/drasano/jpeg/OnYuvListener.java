package com.drasano.jpeg;

/**
 * Receives one decoded frame as I420 planes: y is width*height bytes, u and v a quarter each.
 */
public interface OnYuvListener {
    void onYuv(int width, int height, byte[] y, byte[] u, byte[] v);
}
