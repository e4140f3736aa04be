/*
 * Stand-in for the native library libffmpeg (System.loadLibrary("ffmpeg")) that
 * com.drasano.ffmpeg.NativePlayer and NativeRecorder bind to.
 *
 * Implemented: the pixel conversions and the I420 scaler that the preview, photo and
 * recording paths call. The RTSP player is not part of this build: play() reports failure
 * at once, so the Wi-Fi RTSP preview counts a failed attempt and retries.
 * Natives that no path in the app reaches are left out (an unlinked native only fails
 * when called): NativePlayer.setSurface/decodeJpeg/bitmapToI420/i420ToRgba/nv21ToI420/
 * scaleYUV420, NativeRecorder except yuvScale, SoftRecorder, AviRecorder, YuvToAviRecorder.
 *
 * All frames use even width and height. I420 is Y (w*h), then U and V (w/2 * h/2 each).
 * YUV to RGB uses BT.601 video range (Y 16..235), the range LocalJpegPlayer produces.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

static void throw_iae(JNIEnv *env, const char *msg)
{
    jclass cls = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, msg);
    }
}

static int even_size(int w, int h)
{
    return w > 0 && h > 0 && (w & 1) == 0 && (h & 1) == 0;
}

/* True when the array exists and holds at least len elements. */
static int has_len(JNIEnv *env, jarray a, jlong len)
{
    return a != NULL && (jlong) (*env)->GetArrayLength(env, a) >= len;
}

static int clip255(int v)
{
    return v < 0 ? 0 : (v > 255 ? 255 : v);
}

/* ---- NativePlayer: player entry points ---- */

JNIEXPORT jint JNICALL
Java_com_drasano_ffmpeg_NativePlayer_init(JNIEnv *env, jclass clazz)
{
    /* Nothing to set up: the conversions keep no state. */
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_drasano_ffmpeg_NativePlayer_play(JNIEnv *env, jclass clazz, jstring url)
{
    /* No RTSP client here: report that the stream could not be opened. */
    return -1;
}

JNIEXPORT jint JNICALL
Java_com_drasano_ffmpeg_NativePlayer_stop(JNIEnv *env, jclass clazz)
{
    /* play() never runs a stream, so there is nothing to stop. */
    return 0;
}

/* ---- NativePlayer: conversions ---- */

/*
 * Planar 4:2:2 (Y w*h, then U and V w/2*h each) to I420 planes. Each output chroma row is
 * the rounded average of two input rows.
 */
JNIEXPORT void JNICALL
Java_com_drasano_ffmpeg_NativePlayer_yuv422ToI420(JNIEnv *env, jclass clazz, jbyteArray src,
                                                  jint w, jint h, jbyteArray yArr,
                                                  jbyteArray uArr, jbyteArray vArr)
{
    if (!even_size(w, h)) {
        throw_iae(env, "yuv422ToI420: width and height must be even and positive");
        return;
    }
    jlong ySize = (jlong) w * h;
    jlong cSize = ySize / 4;
    if (!has_len(env, src, ySize * 2) || !has_len(env, yArr, ySize)
            || !has_len(env, uArr, cSize) || !has_len(env, vArr, cSize)) {
        throw_iae(env, "yuv422ToI420: array too short");
        return;
    }
    int cw = w / 2;
    int ch = h / 2;
    uint8_t *in = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    uint8_t *y = (*env)->GetPrimitiveArrayCritical(env, yArr, NULL);
    uint8_t *u = (*env)->GetPrimitiveArrayCritical(env, uArr, NULL);
    uint8_t *v = (*env)->GetPrimitiveArrayCritical(env, vArr, NULL);
    const uint8_t *inU = in + ySize;
    const uint8_t *inV = inU + (jlong) cw * h;
    memcpy(y, in, (size_t) ySize);
    for (int row = 0; row < ch; row++) {
        const uint8_t *u0 = inU + (jlong) (2 * row) * cw;
        const uint8_t *v0 = inV + (jlong) (2 * row) * cw;
        uint8_t *uo = u + (jlong) row * cw;
        uint8_t *vo = v + (jlong) row * cw;
        for (int x = 0; x < cw; x++) {
            uo[x] = (uint8_t) ((u0[x] + u0[x + cw] + 1) >> 1);
            vo[x] = (uint8_t) ((v0[x] + v0[x + cw] + 1) >> 1);
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, vArr, v, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, uArr, u, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, yArr, y, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, src, in, JNI_ABORT);
}

/*
 * Packed YUYV (Y0 U Y1 V per pixel pair, 2*w bytes a row) to I420 planes. Chroma is the
 * rounded average of the two rows of each row pair.
 */
JNIEXPORT void JNICALL
Java_com_drasano_ffmpeg_NativePlayer_yuyvToI420(JNIEnv *env, jclass clazz, jbyteArray src,
                                                jint w, jint h, jbyteArray yArr,
                                                jbyteArray uArr, jbyteArray vArr)
{
    if (!even_size(w, h)) {
        throw_iae(env, "yuyvToI420: width and height must be even and positive");
        return;
    }
    jlong ySize = (jlong) w * h;
    jlong cSize = ySize / 4;
    if (!has_len(env, src, ySize * 2) || !has_len(env, yArr, ySize)
            || !has_len(env, uArr, cSize) || !has_len(env, vArr, cSize)) {
        throw_iae(env, "yuyvToI420: array too short");
        return;
    }
    int cw = w / 2;
    jlong stride = (jlong) w * 2;
    uint8_t *in = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    uint8_t *y = (*env)->GetPrimitiveArrayCritical(env, yArr, NULL);
    uint8_t *u = (*env)->GetPrimitiveArrayCritical(env, uArr, NULL);
    uint8_t *v = (*env)->GetPrimitiveArrayCritical(env, vArr, NULL);
    for (int row = 0; row < h; row += 2) {
        const uint8_t *r0 = in + row * stride;
        const uint8_t *r1 = r0 + stride;
        uint8_t *y0 = y + (jlong) row * w;
        uint8_t *y1 = y0 + w;
        uint8_t *uo = u + (jlong) (row / 2) * cw;
        uint8_t *vo = v + (jlong) (row / 2) * cw;
        for (int x = 0; x < cw; x++) {
            const uint8_t *p0 = r0 + 4 * x;
            const uint8_t *p1 = r1 + 4 * x;
            y0[2 * x] = p0[0];
            y0[2 * x + 1] = p0[2];
            y1[2 * x] = p1[0];
            y1[2 * x + 1] = p1[2];
            uo[x] = (uint8_t) ((p0[1] + p1[1] + 1) >> 1);
            vo[x] = (uint8_t) ((p0[3] + p1[3] + 1) >> 1);
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, vArr, v, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, uArr, u, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, yArr, y, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, src, in, JNI_ABORT);
}

/*
 * One I420 buffer (Y, U, V back to back) to opaque ARGB pixels, stored into the bitmap with
 * Bitmap.setPixels(pixels, 0, w, 0, 0, w, h). The bitmap must be at least w x h and mutable.
 */
JNIEXPORT void JNICALL
Java_com_drasano_ffmpeg_NativePlayer_i420ToBitmap(JNIEnv *env, jclass clazz, jbyteArray src,
                                                  jint w, jint h, jobject bitmap)
{
    if (!even_size(w, h)) {
        throw_iae(env, "i420ToBitmap: width and height must be even and positive");
        return;
    }
    jlong ySize = (jlong) w * h;
    if (!has_len(env, src, ySize * 3 / 2) || bitmap == NULL) {
        throw_iae(env, "i420ToBitmap: array too short or no bitmap");
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID setPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
    if (setPixels == NULL) {
        return;
    }
    jintArray pixArr = (*env)->NewIntArray(env, (jsize) ySize);
    if (pixArr == NULL) {
        return;
    }
    int cw = w / 2;
    uint8_t *in = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    uint32_t *pix = (*env)->GetPrimitiveArrayCritical(env, pixArr, NULL);
    const uint8_t *yp = in;
    const uint8_t *up = in + ySize;
    const uint8_t *vp = up + ySize / 4;
    for (int row = 0; row < h; row++) {
        const uint8_t *yr = yp + (jlong) row * w;
        const uint8_t *ur = up + (jlong) (row / 2) * cw;
        const uint8_t *vr = vp + (jlong) (row / 2) * cw;
        uint32_t *out = pix + (jlong) row * w;
        for (int x = 0; x < w; x++) {
            int c = 298 * (yr[x] - 16) + 128;
            int d = ur[x / 2] - 128;
            int e = vr[x / 2] - 128;
            /* 8.8 fixed point: 1.164, 1.596, 0.391, 0.813, 2.018 */
            int r = clip255((c + 409 * e) >> 8);
            int g = clip255((c - 100 * d - 208 * e) >> 8);
            int b = clip255((c + 516 * d) >> 8);
            out[x] = 0xFF000000u | ((uint32_t) r << 16) | ((uint32_t) g << 8) | (uint32_t) b;
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, pixArr, pix, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, src, in, JNI_ABORT);
    (*env)->CallVoidMethod(env, bitmap, setPixels, pixArr, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, pixArr);
    (*env)->DeleteLocalRef(env, cls);
}

/* ---- NativeRecorder ---- */

/*
 * Bilinear scale of one plane, pixel centres aligned. Output pixel x goes to dst[x * step],
 * so step 2 writes one half of an interleaved NV12/NV21 chroma plane.
 */
static void scale_plane(const uint8_t *src, int sw, int sh, uint8_t *dst, int dw, int dh,
                        int step, int *xs)
{
    for (int x = 0; x < dw; x++) {
        jlong fx = ((jlong) (2 * x + 1) * sw * 65536) / (2 * dw) - 32768;
        xs[x] = fx < 0 ? 0 : (int) fx;
    }
    for (int y = 0; y < dh; y++) {
        jlong fy = ((jlong) (2 * y + 1) * sh * 65536) / (2 * dh) - 32768;
        if (fy < 0) {
            fy = 0;
        }
        int y0 = (int) (fy >> 16);
        int y1 = y0 + 1 < sh ? y0 + 1 : sh - 1;
        int wy = (int) ((fy >> 8) & 0xFF);
        const uint8_t *r0 = src + (jlong) y0 * sw;
        const uint8_t *r1 = src + (jlong) y1 * sw;
        uint8_t *out = dst + (jlong) y * dw * step;
        for (int x = 0; x < dw; x++) {
            int x0 = xs[x] >> 16;
            int x1 = x0 + 1 < sw ? x0 + 1 : sw - 1;
            int wx = (xs[x] >> 8) & 0xFF;
            int top = r0[x0] * (256 - wx) + r0[x1] * wx;
            int bottom = r1[x0] * (256 - wx) + r1[x1] * wx;
            out[x * step] = (uint8_t) ((top * (256 - wy) + bottom * wy + 32768) >> 16);
        }
    }
}

/*
 * Scales one I420 frame (in, inW x inH) to outW x outH and writes it into out in the layout
 * given by type: 0 I420 (Y U V), 1 NV21 (Y VUVU), 2 NV12 (Y UVUV), 3 YV12 (Y V U).
 * Returns 0, or -1 for bad sizes, short arrays or an unknown type.
 */
JNIEXPORT jint JNICALL
Java_com_drasano_ffmpeg_NativeRecorder_yuvScale(JNIEnv *env, jclass clazz, jbyteArray inArr,
                                                jint inW, jint inH, jbyteArray outArr,
                                                jint outW, jint outH, jint type)
{
    if (!even_size(inW, inH) || !even_size(outW, outH) || type < 0 || type > 3) {
        return -1;
    }
    jlong inY = (jlong) inW * inH;
    jlong outY = (jlong) outW * outH;
    if (!has_len(env, inArr, inY * 3 / 2) || !has_len(env, outArr, outY * 3 / 2)) {
        return -1;
    }
    int *xs = malloc(sizeof(int) * (size_t) outW);
    if (xs == NULL) {
        return -1;
    }
    int icw = inW / 2, ich = inH / 2, ocw = outW / 2, och = outH / 2;
    uint8_t *in = (*env)->GetPrimitiveArrayCritical(env, inArr, NULL);
    uint8_t *out = (*env)->GetPrimitiveArrayCritical(env, outArr, NULL);
    const uint8_t *inU = in + inY;
    const uint8_t *inV = inU + inY / 4;
    uint8_t *oc = out + outY;
    scale_plane(in, inW, inH, out, outW, outH, 1, xs);
    switch (type) {
        case 0:
            scale_plane(inU, icw, ich, oc, ocw, och, 1, xs);
            scale_plane(inV, icw, ich, oc + outY / 4, ocw, och, 1, xs);
            break;
        case 1:
            scale_plane(inV, icw, ich, oc, ocw, och, 2, xs);
            scale_plane(inU, icw, ich, oc + 1, ocw, och, 2, xs);
            break;
        case 2:
            scale_plane(inU, icw, ich, oc, ocw, och, 2, xs);
            scale_plane(inV, icw, ich, oc + 1, ocw, och, 2, xs);
            break;
        default:
            scale_plane(inV, icw, ich, oc, ocw, och, 1, xs);
            scale_plane(inU, icw, ich, oc + outY / 4, ocw, och, 1, xs);
            break;
    }
    (*env)->ReleasePrimitiveArrayCritical(env, outArr, out, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, inArr, in, JNI_ABORT);
    free(xs);
    return 0;
}
