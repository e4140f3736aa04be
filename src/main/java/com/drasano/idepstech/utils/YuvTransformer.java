package com.drasano.idepstech.utils;

import com.torrelin.baselib.config.GlobalState;

/**
 * Packs separate I420 planes (Y w*h, U and V w/2*h/2 each) into one w*h*3/2 buffer.
 */
public class YuvTransformer {

    public static byte[] yuv420To(byte[] y, byte[] u, byte[] v, int width, int height, GlobalState.YUV_FORMAT format) {
        int ySize = width * height;
        int cSize = ySize / 4;
        byte[] out = new byte[ySize * 3 / 2];
        System.arraycopy(y, 0, out, 0, ySize);
        switch (format) {
            case YV12:
                // Y, then V, then U.
                System.arraycopy(v, 0, out, ySize, cSize);
                System.arraycopy(u, 0, out, ySize + cSize, cSize);
                break;
            case NV12:
                // Y, then interleaved U/V.
                for (int i = 0; i < cSize; i++) {
                    out[ySize + 2 * i] = u[i];
                    out[ySize + 2 * i + 1] = v[i];
                }
                break;
            case NV21:
                // Y, then interleaved V/U.
                for (int i = 0; i < cSize; i++) {
                    out[ySize + 2 * i] = v[i];
                    out[ySize + 2 * i + 1] = u[i];
                }
                break;
            case YUV420:
            default:
                // Y, then U, then V (I420).
                System.arraycopy(u, 0, out, ySize, cSize);
                System.arraycopy(v, 0, out, ySize + cSize, cSize);
                break;
        }
        return out;
    }
}
