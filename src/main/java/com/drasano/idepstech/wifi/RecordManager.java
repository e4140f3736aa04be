/*
 * Picks a recording size that the H.264 encoder ("video/avc") accepts and records through a fresh
 * YuvToMp4Muxer, passing frames on to it. startRecord must come first. It notifies the listener
 * when the size had to change and when recording starts. endRecord stops the muxer on a new thread
 * and then reports OnRecordEnd. The recorder field is cleared when recording ends, so addYuvData
 * and getRecordTime check for null before using it.
 */
package com.drasano.idepstech.wifi;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.exceptions.ResolutionNotSupportException;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.utils.DDLog;
import com.serenegiant.usb.Size;

import java.util.ArrayList;

public class RecordManager implements IRecorder{

    private IRecorder recorder;
    /**
     * Set through setType and read only when choosing a fallback size, where it picks the USB list
     * or the Wi-Fi list.
     */
    private int recordType;
    private OnRecordingStateListener recordListener;
    // 获取一个最接近解码支持的录制尺寸,按宽度算
    private int[] recordSize = null;



    public void setType(int type){
        this.recordType = type;
    }

    @Override
    public void startRecord(final String savePath, int recordWidth, int recordHeight, OnRecordingStateListener listener) throws Exception {
        this.recordListener = listener;
        // Resolves to a null result, which becomes ResolutionNotSupportException, when neither
        // scaling nor the device lists give a size the encoder supports.
        this.recordSize = getSupportSize(recordWidth,recordHeight,recordType);
        // 编码器不支持此尺寸
        if (recordSize == null){
            throw new ResolutionNotSupportException("not support");
        }
        DDLog.e("support width:" + recordSize[0]);
        DDLog.e("support height:" + recordSize[1]);

        if (recordListener != null){
            // Fires before recording starts whenever the chosen size differs from the one
            // requested.
            if (recordSize[0] != recordWidth || recordSize[1] != recordHeight)
                recordListener.onRecordResolutionChanged();
        }

        // Each start creates a new muxer, which receives the adjusted size rather than the
        // requested one.
        recorder = new YuvToMp4Muxer();

        recorder.startRecord(savePath,recordSize[0],recordSize[1],recordListener);
        if (recordListener != null){
            recordListener.OnRecordStart();
        }
    }


    @Override
    synchronized public void addBitmap(Bitmap bitmap) {
        // Delegates while holding this object's lock. It requires startRecord to have set
        // recorder.
        recorder.addBitmap(bitmap);
    }

    @Override
    public void addYuvData(byte[] y, byte[] u, byte[] v,int width,int height) {
        // Read once: endRecord's thread may clear the field meanwhile.
        IRecorder recorder = this.recorder;
        if (recorder == null)
            return;

        recorder.addYuvData(y,u,v,width,height);
    }

    @Override
    public void endRecord() {

        // Stopping runs on its own thread, so the caller does not wait for the muxer to finish.
        // Calling this before any start does nothing. Clearing recorder makes addYuvData and
        // getRecordTime stop forwarding.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (recorder != null){
                    recorder.endRecord();
                    recorder = null;
                    if (recordListener != null){
                        recordListener.OnRecordEnd();
                    }

                }
            }
        }).start();
    }

    /**
     * 参照传入的分辨率，获取一个比它略小的，并适配编码器尺寸支持的分辨率
     * @param width
     * @param height
     * @return
     */
    private int[] getSupportSize(int width, int height,int type){
        // Tries three steps in order: the exact size, a scaled-down size, and the widest encodable
        // entry from the device's own list. Any exception, for example when no encoder can be
        // created, makes the result null.
        try {
            // 编码器已支持该尺寸，无需对分辨率进行调整
            if (isSizeSupport(width, height)) {
                return new int[]{width,height};
            }

            // 判断编码器支持的尺寸，进行调整
            String mimeType = "video/avc";
            MediaCodec mediaCodec = MediaCodec.createEncoderByType(mimeType);
            MediaCodecInfo codecInfo  = mediaCodec.getCodecInfo();
            // Only its capabilities are needed, so the encoder is released at once.
            mediaCodec.release();
            MediaCodecInfo.VideoCapabilities caps = codecInfo.getCapabilitiesForType(mimeType).getVideoCapabilities();

            // 适配尺寸支持
            int w = 0;
            int h = 0;
            // Steps the width down by 4 while keeping the aspect ratio with integer division.
            // Example for 1920x1080: the first try is 1916 by 1916*1080/1920 = 1077. The search
            // stops once the width is 100 or less.
            for (int tempW = width - 4; tempW > 100; tempW -= 4){
                int tempH = tempW * height / width;
                if (caps.isSizeSupported(tempW,tempH)){
                    w = tempW;
                    h = tempH;
                    break;
                }
            }

            // If scaling failed, w and h are still 0 here, so the list searches below keep the
            // widest size they accept.
            if (w != 0 && h != 0){
                return new int[]{w,h};
            }

            // 没有适配到录制尺寸，开始在可选分辨率中查找
            if (type == GlobalState.TYPE_USB){
                DDLog.w("\u67e5\u627e\u53ef\u5f55\u5236\u7684\u5206\u8fa8\u7387 usb");
                if (GlobalState.usbDeviceConfig == null || GlobalState.usbDeviceConfig.getSupportSizes() == null){
                    return null;
                }

                for (Size size: GlobalState.usbDeviceConfig.getSupportSizes()) {
                    int tempWidth = size.width;
                    int tempHeight = size.height;
                    if (isSizeSupport(tempWidth,tempHeight) && tempWidth > w){
                        w = tempWidth;
                        h = tempHeight;
                    }
                }
            }
            else if (type == GlobalState.TYPE_WIFI){
                DDLog.w("\u67e5\u627e\u53ef\u5f55\u5236\u7684\u5206\u8fa8\u7387 wifi");
                // Lists from this device use "W*H" text, while the other Wi-Fi list is split on
                // "x".
                if (GlobalState.isMoLinkDevice && GlobalState.moLinkWifiDeviceConfig != null && GlobalState.moLinkWifiDeviceConfig.resolutions != null){
                    ArrayList<String> resolutions = GlobalState.moLinkWifiDeviceConfig.resolutions;
                    for (String sizeText :
                            resolutions) {
                        int index = sizeText.indexOf("*");
                        int tempWidth = Integer.parseInt(sizeText.substring(0, index));
                        int tempHeight = Integer.parseInt(sizeText.substring(index + 1, sizeText.length()));

                        if (isSizeSupport(tempWidth,tempHeight) && tempWidth > w){
                            w = tempWidth;
                            h = tempHeight;
                        }
                    }
                } else {
                    if (GlobalState.wifiDeviceConfig == null || GlobalState.wifiDeviceConfig.wifiSupportResolutionList == null){
                        return null;
                    }
                    for (String size :
                            GlobalState.wifiDeviceConfig.wifiSupportResolutionList) {
                        String[] items = size.split("x");
                        int tempWidth = Integer.valueOf(items[0]);
                        int tempHeight = Integer.valueOf(items[1]);

                        if (isSizeSupport(tempWidth,tempHeight) && tempWidth > w){
                            w = tempWidth;
                            h = tempHeight;
                        }
                    }
                }

            }

            // A null result makes startRecord throw ResolutionNotSupportException.
            if (w == 0 || h == 0){
                return null;
            }

            return new int[]{w,h};
        }catch (Exception ignored){}

        return null;
    }

    /**
     * Each call creates and releases an encoder just to read its capabilities. The fallback loops
     * call it once for every candidate size.
     */
    private boolean isSizeSupport(int width,int height) throws Exception{
        String mimeType = "video/avc";
        MediaCodec mediaCodec = MediaCodec.createEncoderByType(mimeType);
        MediaCodecInfo codecInfo  = mediaCodec.getCodecInfo();
        mediaCodec.release();
        MediaCodecInfo.CodecCapabilities cap  = codecInfo.getCapabilitiesForType(mimeType);
        MediaCodecInfo.VideoCapabilities caps = cap.getVideoCapabilities();
        return caps.isSizeSupported(width,height);
    }

    /**
     * 判断是否支持全画幅录制
     * @return
     */
    public boolean isSupportSurfaceRecord(){
        // Returns true if the first AVC encoder found lists COLOR_FormatSurface among its color
        // formats.
        int[] colorFormats = getMediaCodecList();
        for (int format :
                colorFormats) {
            if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface){
                return true;
            }
        }
        return false;
    }

    private int[] getMediaCodecList(){
        String mimeType = "video/avc";
        int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo codecInfo = null;

        // find the encoder which supports mimeType type.
        for (int i = 0; i < numCodecs && codecInfo == null; i++) {
            // The outer loop ends at the first encoder that lists "video/avc", because codecInfo
            // then stops being null.
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            String[] types = info.getSupportedTypes();
            boolean found = false;
            for (int j = 0; j < types.length && !found; j++) {
                if (types[j].equals(mimeType)) {
                    found = true;
                }
            }
            if (!found) {
                continue;
            }
            codecInfo = info;
        }

        DDLog.d("found "+codecInfo.getName()+" support "+mimeType);

        // color formats supported by the encoder
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
        return capabilities.colorFormats;
    }

    @Override
    public int getRecordTime() {
        // Reads the field once, because endRecord's thread may clear it meanwhile.
        IRecorder recorder = this.recorder;
        if (recorder == null)
            return 0;
        return recorder.getRecordTime();
    }

    /**
     * Passes the message to the listener, if one was given to startRecord.
     */
    public void recordError(String msg){
        if (recordListener != null){
            recordListener.onError(msg);
        }
    }
}
