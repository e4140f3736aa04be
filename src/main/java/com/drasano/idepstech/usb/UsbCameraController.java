/*
 * Drives a USB UVC camera for the preview screen. UsbCameraManager callbacks request permission on
 * attach, start a reconnect watchdog on connect and feed frames. MJPEG frames are decoded by
 * LocalJpegPlayer, which has yuvListener registered as its output, and YUYV frames are converted
 * to I420 by NativePlayer and passed to yuvListener directly. Recording, photos and rotation reach
 * PreviewManager only while isPreviewing is set. onActivityStop pauses frame handling, and
 * onActivityStart resumes it and reopens the camera if the configured resolution differs from the
 * current one.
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
import com.drasano.idepstech.broadcast.UsbCameraReceiver;
import com.drasano.idepstech.interfaces.ICameraController;
import com.drasano.idepstech.interfaces.IUsbCameraStateListener;
import com.drasano.idepstech.listeners.OnUsbCameraListener;
import com.drasano.jpeg.LocalJpegPlayer;
import com.drasano.jpeg.OnYuvListener;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.widget.UVCCameraTextureView;

public class UsbCameraController implements ICameraController {

    private final String TAG = "DDLog";
    private UsbCameraManager usbCameraManager;
    private int previewWidth, previewHeight;
    private Activity context;
    private boolean isPreviewing = false;
    /**
     * Set by onActivityStop and cleared by onActivityStart; while it is set, onFrame drops every
     * frame.
     */
    private boolean isUserPause = false;
    private boolean isDestroy = false;
    private boolean isHandleData = false;
    private IUsbCameraStateListener listener;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this controller, so
     * preview frames and the reconnect watchdog run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * True from onConnect until onDetach; reconnect reopens the camera only while it is true.
     */
    private boolean isDeviceConnected = false;
    /**
     * Registered with UsbCameraReceiver in the constructor and removed in onActivityDestroy; both
     * methods do nothing.
     */
    private OnUsbCameraListener usbCameraListener = new OnUsbCameraListener() {
        @Override
        public void onFrameCallback(byte[] frame, boolean isJpeg, int width, int height) {

        }

        @Override
        public void onStateChanged(UsbCameraReceiver.UsbState state) {

        }
    };
    /**
     * Serves both frame paths: LocalJpegPlayer calls it for decoded MJPEG, and onFrame calls it
     * directly for converted YUYV.
     */
    private OnYuvListener yuvListener = new OnYuvListener() {
        @Override
        public void onYuv(int width, int height, byte[] yuvY, byte[] yuvU, byte[] yuvV) {
            // Drop frames while the previous one is still being handled
            if (isHandleData) return;
            // Set until the posted frame has been handled, so at most one frame waits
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
     * Keeps a second attach before a detach from asking for permission again; onDetach clears it.
     */
    private boolean isRequest = false;

    public UsbCameraController(Activity context, UVCCameraTextureView cameraTextureView, IUsbCameraStateListener listener) {
        this.context = context;
        this.listener = listener;
        initUsbCamera();

        NativePlayer.init(context, new Handler());
        LocalJpegPlayer.destroy();
        LocalJpegPlayer.init();
        // Re-applied in onSwitch.
        LocalJpegPlayer.setYuvListener(yuvListener);

        UsbCameraReceiver.getInstance().addUsbCallback(usbCameraListener);
    }

    private void initUsbCamera() {
        usbCameraManager = new UsbCameraManager(context, new UsbCameraManager.OnUVCCameraListener() {
            @Override
            public void onAttach(UsbDevice device) {
                if (isRequest) return;
                // Permission is requested only when the saved connection type is USB.
                if (SPHelper.getInstance().getConnectType() == GlobalState.TYPE_USB) {
                    isRequest = true;
                    DDLog.e("开始请求usb权限");
                    usbCameraManager.requestPermission(device);
                }
            }

            @Override
            public void onConnect() {
                if (listener != null) {
                    DDLog.e("connect start");
                    listener.onConnect();
                    listener.onPreviewStart();
                }
                isDeviceConnected = true;
                // Each connect restarts the watchdog with a full count, first firing 5000 ms
                // later.
                reConnectCount = 10;
                handler.postDelayed(reConnectRunnable, reConnectTimeout);
            }

            @Override
            public void onFrame(byte[] data, Size size) {
                try {
                    if (isDestroy || isUserPause) return;
                    previewWidth = size.width;
                    previewHeight = size.height;
                    // The first frame after connect or detach marks the camera as previewing and
                    // resumes PreviewManager.
                    if (!isPreviewing) {
                        isPreviewing = true;
                        listener.onPreviewing();
                        DDLog.e("预览继续");
                        PreviewManager.getInstance().onResume();
                    }
                    // Frames are dropped while no device config is set; the format of the current
                    // size picks the decode path.
                    if (GlobalState.usbDeviceConfig != null) {
                        if (GlobalState.usbDeviceConfig.getCurSize() != null && GlobalState.usbDeviceConfig.getCurSize().type == GlobalState.FORMAT_MJPEG) {
                            LocalJpegPlayer.decode(data, data.length);
                        }
                        else {
                            // I420 keeps full-size Y and quarter-size U and V planes; a 640x480
                            // frame gives 307200 Y bytes and 76800 bytes each for U and V.
                            byte[] yuv_y = new byte[size.width * size.height];
                            byte[] yuv_u = new byte[size.width * size.height / 4];
                            byte[] yuv_v = new byte[size.width * size.height / 4];
                            NativePlayer.yuyvToI420(data, size.width, size.height, yuv_y, yuv_u, yuv_v);
                            // Goes through the same one-frame-in-flight check as decoded MJPEG
                            // frames.
                            yuvListener.onYuv(size.width, size.height, yuv_y, yuv_u, yuv_v);
                        }
                    }
                } catch (Exception e) {
                    // A failing frame is logged and skipped; later frames are still handled.
                    DDLog.w("预览报错:" + e.getMessage());
                }
            }

            @Override
            public void onDetach() {
                if (listener != null) {
                    listener.onDisconnect();
                }
                // An active recording is stopped only if a permission request was made for this
                // attachment.
                if (isRequest) {
                    isRequest = false;
                    if (PreviewManager.getInstance().isRecord()) {
                        PreviewManager.getInstance().stopRecord();
                    }
                }
                isPreviewing = false;
                isDeviceConnected = false;
                // Stops the watchdog, so a detached device is not reopened.
                handler.removeCallbacks(reConnectRunnable);
                PreviewManager.getInstance().clearView();

                // The activity is rebuilt when recheckWifiConnect returns true.
                if (NetworkStateReceiver.getInstance().recheckWifiConnect(context)) {
                    context.recreate();
                }
            }
        });
    }

    @Override
    public void startRecording(OnRecordingStateListener listener) {
        // Uses the size of the last received frame, so a recording starts only once frames are
        // flowing.
        if (isPreviewing) {
            PreviewManager.getInstance().startRecord(GlobalState.TYPE_USB, previewWidth, previewHeight, listener);
        }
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
        if (isPreviewing)
            PreviewManager.getInstance().takePhoto(previewWidth, previewHeight, listener);
    }

    @Override
    public void rotateVideo() {
        if (isPreviewing) {
            PreviewManager.getInstance().rotate();
        }
    }

    @Override
    public boolean isPreviewing() {
        return isPreviewing;
    }

    @Override
    public void saveVideoToGallery() {

    }

    @Override
    public void startPreview() {

    }

    @Override
    public void stopPreview(OnPreviewCloseListener onPreviewCloseListener) {

    }

    @Override
    public void setSwitchCamera(boolean isSwitchCamera) {

    }

    @Override
    public void onActivityPause() {

    }

    @Override
    public void onActivityResume() {
        // Registers the USB manager again each time the activity resumes.
        usbCameraManager.register();
    }

    @Override
    public void onSwitch() {
        LocalJpegPlayer.setYuvListener(yuvListener);
    }

    /**
     * Watchdog period in milliseconds and the number of ticks left; both start at the values set
     * here.
     */
    private int reConnectTimeout = 5000;
    private int reConnectCount = 10;

    /**
     * Posts the reopen and schedules the next watchdog tick, so the chain goes on only while ticks
     * keep calling this.
     */
    private void reconnect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the posted task runs, so a detach in between skips the reopen.
                if (isDeviceConnected) {
                    DDLog.w("重新连接");
                    usbCameraManager.openCamera(null, null);
                    PreviewManager.getInstance().onResume();
                }
            }
        });
        handler.postDelayed(reConnectRunnable, reConnectTimeout);
    }

    /**
     * Each tick uses up one count. If frames are flowing, the count goes back to 10 and nothing is
     * rescheduled, which ends the watchdog. Otherwise it reconnects and reschedules. Traced from
     * 10 without frames: the ticks at counts 9 through 0 each reconnect, the one at 4 (the sixth,
     * about 30 s after connect) reports onReconnectedFailed, and the tick at -1 stops.
     */
    private Runnable reConnectRunnable = new Runnable() {
        @Override
        public void run() {
            --reConnectCount;
            if (reConnectCount >= 0) {
                if (isPreviewing) {
                    reConnectCount = 10;
                } else {
                    reconnect();
                    if (listener != null && reConnectCount == 4) {
                        listener.onReconnectedFailed();
                    }
                }
            }
        }
    };

    /**
     * Acts only after onActivityStop. If the device is connected and the configured size differs
     * from the current preview size, it pauses the preview and reopens the camera at the
     * configured size; otherwise it only repeats the start and previewing notices.
     */
    public void onActivityStart() {
        PreviewManager.getInstance().onResume();
        if (isUserPause) {
            isUserPause = false;
            if (isDeviceConnected && usbCameraManager.getPreviewSize() != null && GlobalState.usbDeviceConfig != null) {
                if (!GlobalState.usbDeviceConfig.getCurSize().equal(usbCameraManager.getPreviewSize())) {
                    PreviewManager.getInstance().onPause();

                    if (listener != null) {
                        listener.onPreviewStart();
                    }

                    DDLog.e("切换分辨率");
                    usbCameraManager.openCamera(GlobalState.usbDeviceConfig.getCurSize(), new UsbCameraManager.OnOpenCamListener() {
                        @Override
                        public void onCloseCam() {
                            // runOnUiThread keeps PreviewManager on the UI thread, whatever thread
                            // the camera manager calls back on.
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
                } else {
                    if (listener != null) {
                        listener.onPreviewStart();
                        // onPreviewing is repeated only if frames were already flowing before the
                        // stop.
                        if (isPreviewing) {
                            listener.onPreviewing();
                        }
                    }
                }
            }
        }
    }

    public void onActivityStop() {
        // Set first so that onFrame drops frames while the recording stops and the watchdog is
        // cancelled and reset.
        isUserPause = true;
        stopRecording();
        handler.removeCallbacks(reConnectRunnable);
        reConnectCount = 10;
        PreviewManager.getInstance().onPause();
    }

    @Override
    public void onActivityDestroy() {
        UsbCameraReceiver.getInstance().removeCallback(usbCameraListener);
        // From here on, onFrame drops any frame that still arrives.
        isDestroy = true;
        usbCameraManager.activityOnDestroy();
    }

    @Override
    public void switchResolution() {

    }
}
