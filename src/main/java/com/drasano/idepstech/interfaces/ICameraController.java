/*
 * Contract for a camera controller that covers preview, forwarding of activity lifecycle events,
 * camera switching, rotation, saving, photos, recording, resolution and audio switching. Photo and
 * recording calls report progress through the listener passed in.
 */
package com.drasano.idepstech.interfaces;

import com.torrelin.baselib.listeners.OnPreviewCloseListener;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.listeners.OnTakePhotoStateListener;

public interface ICameraController {


    void startPreview();

    /**
     * The listener is told when the preview has closed.
     */
    void stopPreview(OnPreviewCloseListener callback);

    boolean isPreviewing();

    /* 生命周期 */
    void onActivityResume();

    void onActivityPause();

    void onActivityDestroy();

    /*切换*/

    void onSwitch();

    /*翻转*/

    void rotateVideo();

    /*保存视频到相册*/

    void saveVideoToGallery();

    /*拍照*/

    void takePicture(OnTakePhotoStateListener listener);

    /*录像*/

    void startRecording(OnRecordingStateListener listener);

    void stopRecording();

    boolean isRecord();

    /*切换分辨率*/

    void switchResolution();

    /*录像出错*/

    void onRecordError();

    void switchAudio(boolean on);


    /**
     * 获取录像时间
     */
    int getRecordTime();



    /**
     * 设置切换摄像头状态
     *
     * @param state
     */
    void setSwitchCamera(boolean state);

}
