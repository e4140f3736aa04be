/*
 * Drives a USB camera preview for the screen: it builds a UsbCameraManager whose callbacks ask for
 * USB permission on attach, start a reconnect watchdog on connect and reset state on detach. Each
 * frame from the manager goes to LocalJpegPlayer when the configured size is MJPEG, or is
 * converted from YUYV to I420 here. Both routes end in yuvListener, which posts at most one frame
 * at a time to PreviewManager on this controller's Handler. Recording, photos and rotation are
 * delegated to the PreviewManager singleton, and only start while frames are arriving. The
 * activity must forward its start, stop, resume and destroy calls so the pause and destroy flags
 * and the USB registration stay in step.
 */
package com.drasano.idepstech.usb;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.os.Handler;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.listeners.OnPreviewCloseListener;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.listeners.OnTakePhotoStateListener;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.ffmpeg.NativePlayer;
import com.drasano.idepstech.PreviewManager;
import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.interfaces.ICameraController;
import com.drasano.idepstech.interfaces.IUsbCameraStateListener;
import com.drasano.jpeg.LocalJpegPlayer;
import com.drasano.jpeg.OnYuvListener;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.widget.UVCCameraTextureView;

public class UsbCameraController1 implements ICameraController {
    private final String TAG = "DDLog";
    private Activity context;
    private boolean isPreviewing = false;//是否在预览
    /**
     * Set by onActivityStop and cleared by onActivityStart; while true, onFrame discards every
     * incoming frame.
     */
    private boolean isUserPause = false;
    /**
     * Once onActivityDestroy sets this, every later frame is discarded; nothing clears it again.
     */
    private boolean isDestroy = false;

    private IUsbCameraStateListener listener;
    /**
     * True while a frame is posted to the handler and not yet delivered; yuvListener drops new
     * frames until the posted runnable clears it.
     */
    private boolean isHandleData = false;
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * this controller; frames, the watchdog and reconnect attempts are all posted here.
     */
    private Handler handler = new Handler();

    /**
     * Taken from the latest frame and used as the output size for recording and photos.
     */
    private int previewWidth, previewHeight;//预览大小
    private UsbCameraManager usbCameraManager;
    /**
     * Set on connect and cleared on detach; reconnect attempts and the resume-time size check only
     * act while it is true.
     */
    private boolean isDeviceConnected = false;

    public UsbCameraController1(Activity context, UVCCameraTextureView view, IUsbCameraStateListener listener) {
        this.context = context;
        this.listener = listener;
        initUsbCamera();
        NativePlayer.init(context, new Handler());
        // LocalJpegPlayer is static, so it is torn down and re-initialised before this
        // controller's listener is set on it, which lets decoded MJPEG frames come back through
        // yuvListener.
        LocalJpegPlayer.destroy();
        LocalJpegPlayer.init();
        LocalJpegPlayer.setYuvListener(yuvListener);
    }

    private void initUsbCamera() {

        usbCameraManager = new UsbCameraManager(context, new UsbCameraManager.OnUVCCameraListener() {
            @Override
            public void onAttach(UsbDevice device) {
                // Permission is asked only once per attach: isRequest blocks repeats until
                // onDetach clears it, and nothing is asked unless the saved connect type is USB.
                if (!isRequest && SPHelper.getInstance().getConnectType() == GlobalState.TYPE_USB) {
                    isRequest = true;
                    DDLog.e("开始请求usb权限");
                    usbCameraManager.requestPermission(device);
                }
            }

            @Override
            public void onConnect() {
                // The listener hears onPreviewStart here, before any frame exists; onPreviewing
                // follows only when the first frame reaches onFrame.
                if (listener != null) {
                    DDLog.e("connect start");
                    listener.onConnect();
                    listener.onPreviewStart();
                }
                isDeviceConnected = true;
                // Arms the watchdog with a full count; its first check runs reConnectTimeout (5000
                // ms) after connect, while the manager opens the camera 2000 ms after connect.
                reConnectCount = 10;
                handler.postDelayed(reConnectRunnable, reConnectTimeout);
            }

            @Override
            public void onFrame(byte[] data, Size size) {
                try {
                    if (isDestroy || isUserPause) {
                        return;
                    }
                    previewWidth = size.width;
                    previewHeight = size.height;
                    // First frame since connect or since the last detach: the flag makes the
                    // listener hear onPreviewing once and PreviewManager resume.
                    if (!isPreviewing) {
                        isPreviewing = true;
                        listener.onPreviewing();
                        DDLog.e("预览继续");
                        PreviewManager.getInstance().onResume();
                    }
                    // Without a device config the frame's format is unknown, so the frame is
                    // dropped.
                    if (GlobalState.usbDeviceConfig == null) {
                        return;
                    }
                    if (GlobalState.usbDeviceConfig.getCurSize() != null && GlobalState.usbDeviceConfig.getCurSize().type == GlobalState.FORMAT_MJPEG) {//解码
                        LocalJpegPlayer.decode(data, data.length);
                    } else {
                        // I420 has a full-size Y plane and quarter-size U and V planes, e.g. at
                        // 640x480 that is 307200 bytes of Y and 76800 each of U and V. Fresh
                        // arrays are needed per frame because yuvListener holds them until its
                        // posted runnable runs.
                        byte[] y = new byte[size.width * size.height];
                        byte[] u = new byte[size.width * size.height / 4];
                        byte[] v = new byte[size.width * size.height / 4];
                        NativePlayer.yuyvToI420(data, size.width, size.height, y, u, v);
                        yuvListener.onYuv(size.width, size.height, y, u, v);
                    }
                } catch (Exception e) {
                    // Any exception is logged and only that frame is skipped, so it does not
                    // propagate into the manager's frame callback.
                    DDLog.w("预览报错:" + e.getMessage());
                }

            }

            @Override
            public void onDetach() {
                if (listener != null) {
                    listener.onDisconnect();
                }
                // Recording is stopped only if a permission request was made for this attach, and
                // clearing the flag lets the next attach ask again.
                if (isRequest) {
                    isRequest = false;
                    if (PreviewManager.getInstance().isRecord()) {
                        PreviewManager.getInstance().stopRecord();
                    }
                }
                // Clearing isPreviewing makes the next first frame announce onPreviewing again;
                // the watchdog is cancelled until a later onConnect re-arms it.
                isPreviewing = false;
                isDeviceConnected = false;
                handler.removeCallbacks(reConnectRunnable);
                PreviewManager.getInstance().clearView();
                // The activity is recreated only when recheckWifiConnect returns true.
                if (NetworkStateReceiver.getInstance().recheckWifiConnect(context)) {
                    context.recreate();
                }

            }
        });

    }

    @Override
    public void startRecording(OnRecordingStateListener listener) {
        if (isPreviewing) {
            // The size passed is the one recorded from the last frame, which is why this waits for
            // isPreviewing.
            PreviewManager.getInstance().startRecord(GlobalState.TYPE_USB, previewWidth, previewHeight, listener);
        }
    }

    @Override
    public void startPreview() {

    }

    @Override
    public int getRecordTime() {
        return PreviewManager.getInstance().getRecordTime();
    }

    @Override
    public void stopRecording() {
        PreviewManager.getInstance().stopRecord();
    }

    @Override
    public void onRecordError() {
        PreviewManager.getInstance().onRecordError();
    }

    @Override
    public boolean isRecord() {
        return PreviewManager.getInstance().isRecord();
    }

    @Override
    public void switchAudio(boolean isChecked) {
        SPHelper.getInstance().setAudioEnable(isChecked);
    }

    @Override
    public void takePicture(OnTakePhotoStateListener listener) {
        if (isPreviewing) {
            PreviewManager.getInstance().takePhoto(previewWidth, previewHeight, listener);
        }
    }

    @Override
    public void rotateVideo() {
        if (isPreviewing) {
            PreviewManager.getInstance().rotate();
        }
    }

    @Override
    public void switchResolution() {

    }

    @Override
    public void onActivityResume() {
        // Registers the USB monitor so attach and connect events start reaching the callbacks
        // above.
        usbCameraManager.register();
    }

    @Override
    public void onActivityPause() {
    }

    /**
     * 停止预览
     */
    public void onActivityStop() {
        // The pause flag goes first so onFrame drops frames from here on; the watchdog is
        // cancelled and its count restored to 10.
        isUserPause = true;
        stopRecording();
        handler.removeCallbacks(reConnectRunnable);
        reConnectCount = 10;
        PreviewManager.getInstance().onPause();
    }

    @Override
    public void onActivityDestroy() {
        isDestroy = true;
        usbCameraManager.activityOnDestroy();
    }

    /**
     * 开始预览
     */
    public void onActivityStart() {
        // Only acts after a pause from onActivityStop while a device is still connected; if the
        // manager has no preview size yet, nothing is done here and the connect path starts
        // preview later.
        PreviewManager.getInstance().onResume();
        if (isUserPause) {
            isUserPause = false;
            if (isDeviceConnected) {
                if (usbCameraManager.getPreviewSize() == null) {//有可能usb还没有准备好，判断如果USB没准备好则下次从开始预览。
                } else {
                    /**
                     * 判断分辨率是否要切换
                     */
                    if (GlobalState.usbDeviceConfig == null) {
                        return;
                    } else if (GlobalState.usbDeviceConfig != null && !GlobalState.usbDeviceConfig.getCurSize().equal(usbCameraManager.getPreviewSize())) {//需要切换分辨率，则先关闭usb预览，再打开usb
                        // The configured size differs from the one the camera was opened with, so
                        // the camera is reopened at the configured size. onCloseCam runs on the
                        // manager's executor before the old camera is destroyed, and onOpenCam on
                        // the first new frame, so both switch to the UI thread.
                        PreviewManager.getInstance().onPause();
                        if (listener != null) {
                            listener.onPreviewStart();
                        }
                        DDLog.e("切换分辨率");
                        usbCameraManager.openCamera(GlobalState.usbDeviceConfig.getCurSize(), new UsbCameraManager.OnOpenCamListener() {
                            @Override
                            public void onCloseCam() {
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        PreviewManager.getInstance().onPause();
                                    }
                                });
                            }

                            @Override
                            public void onOpenCam() {
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        PreviewManager.getInstance().onResume();
                                        if (listener != null) {
                                            listener.onPreviewing();
                                        }
                                    }
                                });
                            }
                        });

                    } else {//否则直接回复预览
                        // Same size, so the camera was never closed and only the listener is told;
                        // onPreviewing is sent only if frames had already started.
                        if (listener != null) {
                            listener.onPreviewStart();
                            if (isPreviewing) {
                                listener.onPreviewing();
                            }
                        }
                    }
                }

            }
        }
    }

    @Override
    public void onSwitch() {
        // Sets yuvListener on the static LocalJpegPlayer again so decoded frames come back to this
        // controller.
        LocalJpegPlayer.setYuvListener(yuvListener);
    }

    @Override
    public void stopPreview(OnPreviewCloseListener listener) {

    }

    @Override
    public boolean isPreviewing() {
        return isPreviewing;
    }

    @Override
    public void saveVideoToGallery() {

    }

    @Override
    public void setSwitchCamera(boolean isSwitchCamera) {

    }

    /**
     * Guards onAttach so permission is requested only once until onDetach.
     */
    private boolean isRequest = false;//判断是不是在开启usb的权限

    private OnYuvListener yuvListener = new OnYuvListener() {
        @Override
        public void onYuv(final int width, final int height, final byte[] yuvY, final byte[] yuvU, final byte[] yuvV) {
            /**
             * 控制下数据个数，以免太多引起卡顿
             */
            if (isHandleData) {
                return;
            }
            isHandleData = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    PreviewManager.getInstance().onPreviewData(yuvY, yuvU, yuvV, width, height);
                    isHandleData = false;
                }
            });
        }
    };

    /**
     * Interval between watchdog checks, in milliseconds.
     */
    private int reConnectTimeout = 5000;//s*1000 重连计时
    /**
     * Checks left in the current watchdog cycle; onConnect and onActivityStop put it back to 10.
     */
    private int reConnectCount = 10;
    private Runnable reConnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick spends one check. While no frame has come it retries and re-arms itself,
            // giving ten tries 5000 ms apart (counts 9 down to 0); on the sixth tick, count 4,
            // about 30 s after connect, the listener hears onReconnectedFailed. The tick after
            // count 0 reaches -1 and stops. If frames are flowing, the count returns to 10 and the
            // chain ends without re-posting.
            reConnectCount--;
            if (reConnectCount >= 0) {
                if (!isPreviewing) {
                    reconnect();//重新打开usb口
                    if (listener != null && reConnectCount == 4) {
                        listener.onReconnectedFailed();
                    }
                } else {
                    reConnectCount = 10;
                }


            }
        }
    };

    //重新尝试连接usb
    private void reconnect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isDeviceConnected) {
                    DDLog.w("重新连接");
                    // Passing no size makes the manager rebuild GlobalState.usbDeviceConfig from
                    // the camera's list and go back to its default size.
                    usbCameraManager.openCamera(null, null);
                    PreviewManager.getInstance().onResume();
                }
            }
        });
        // The next check is scheduled even when no device is connected, so the count still runs
        // down.
        handler.postDelayed(reConnectRunnable, reConnectTimeout);
    }

}
