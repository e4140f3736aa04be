/*
 * Picks the YUV color layout to feed the H.264 encoder. getMediaCodecList finds the first encoder
 * that lists "video/avc" and returns the color-format constants it declares. init1 and init2 each
 * match those constants against the four GlobalState.YUV_FORMAT values, and init chooses between
 * them by device model. The result is null when none of the four is declared.
 */
package com.drasano.idepstech.wifi;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.DDLog;

/**
 * Description: 用于获取yuv 编码格式的工具类
 */
public class YuvFormatUtil {

    /**
     * The outer loop stops once codecInfo is set, so only the first matching encoder in
     * MediaCodecList order is used. Later encoders that also list "video/avc" are never examined.
     */
    public static int[] getMediaCodecList() {
        int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo codecInfo = null;
        for (int i = 0; i < numCodecs && codecInfo == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            // isFound records whether this encoder's type list contains "video/avc". The inner
            // loop breaks on the entry after the match.
            boolean isFound = false;
            for (String type : info.getSupportedTypes()) {
                if (isFound) {
                    break;
                }
                if (!type.equals("video/avc")) {
                    continue;
                }
                isFound = true;
            }
            if (!isFound) {
                continue;
            }
            codecInfo = info;
        }
        // Find a color profile that the codec supports
        MediaCodecInfo.CodecCapabilities capabilities =
                codecInfo.getCapabilitiesForType("video/avc");
        // The array keeps the codec's own listing order, and init1's result depends on that order.
        return capabilities.colorFormats;
    }

    /**
     * 现在只针对 ANE-LX2J 这个华为的手机，使用 init2 的优先级
     *
     * @return
     */
    public static GlobalState.YUV_FORMAT init() {
        String model = Build.MODEL;
        DDLog.e("model111:" + model);
        // Only an exact, case-sensitive match of one model string selects init2. Every other
        // model, and a null model, uses init1.
        if (null != model && model.equals("ANE-LX2J")) {
            return init2();
        } else {
            return init1();
        }
    }


    /**
     * 返回 编码器 支持的 格式, 没有则为 null
     */
    public static GlobalState.YUV_FORMAT init1() {
        int[] colors = getMediaCodecList();
        int testYUV420 = GlobalState.YUV_FORMAT.YUV420.getFormat();
        int testYV12 = GlobalState.YUV_FORMAT.YV12.getFormat();
        int testNV12 = GlobalState.YUV_FORMAT.NV12.getFormat();
        int testNV21 = GlobalState.YUV_FORMAT.NV21.getFormat();

        // Priority here follows the codec's listing order, not a fixed ranking. For colors
        // {YUV420, NV21} the first entry matches YUV420 and returns it, even though NV21 is tested
        // first within each entry.
        for (int color : colors) {
            if (color == testNV21) {
                return GlobalState.YUV_FORMAT.NV21;
            } else if (color == testYUV420) {
                return GlobalState.YUV_FORMAT.YUV420;
            } else if (color == testYV12) {
                return GlobalState.YUV_FORMAT.YV12;
            } else if (color == testNV12) {
                return GlobalState.YUV_FORMAT.NV12;
            }
        }

        // Reached only when none of the four formats appears in the list.
        return null;
    }

    /**
     * 返回 编码器 支持的 格式 优先级 为 YUV420 ,NV21...
     */
    public static GlobalState.YUV_FORMAT init2() {
        int[] colors = getMediaCodecList();
        int testYUV420 = GlobalState.YUV_FORMAT.YUV420.getFormat();
        int testYV12 = GlobalState.YUV_FORMAT.YV12.getFormat();
        int testNV12 = GlobalState.YUV_FORMAT.NV12.getFormat();
        int testNV21 = GlobalState.YUV_FORMAT.NV21.getFormat();

        // The passes rank formats in a fixed order, YUV420, NV21, NV12, YV12, whatever the listing
        // order is. For {NV12, YUV420} the first pass already returns YUV420.
        for (int color : colors) {
            if (color == testYUV420) {
                return GlobalState.YUV_FORMAT.YUV420;
            }
        }

        for (int color : colors) {
            if (color == testNV21) {
                return GlobalState.YUV_FORMAT.NV21;
            }
        }
        for (int color : colors) {
            if (color == testNV12) {
                return GlobalState.YUV_FORMAT.NV12;
            }
        }
        for (int color : colors) {
            if (color == testYV12) {
                return GlobalState.YUV_FORMAT.YV12;
            }
        }

        return null;
    }
}
