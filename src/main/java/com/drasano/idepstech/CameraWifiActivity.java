/*
 * Runs the live preview screen for a Wi-Fi camera and its controls: photo, video recording,
 * exposure, overlay line, rotation, and switching cameras or resolutions. Camera and recording
 * events arrive through listener objects and are forwarded as messages to mainHandler, which
 * updates the views on the main thread. Connection changes call checkConnect, which shows or hides
 * the "not connected" dialog based on the saved connection type and the global device state. Flags
 * such as isTakePhoto, isCameraSwitching and isSetResolution block repeated requests until their
 * callbacks clear them. Listeners registered in onCreate are removed in onDestroy, and the screen
 * hands over to CameraUsbActivity when a USB device is attached while Wi-Fi is down.
 */
package com.drasano.idepstech;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.hjq.xtoast.MyToast;
import com.torrelin.baselib.DeviceInfoManager;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.MoLinkWifiDeviceConfig;
import com.torrelin.baselib.config.WifiDeviceConfig;
import com.torrelin.baselib.listeners.GlobalListener;
import com.torrelin.baselib.listeners.OnPreviewCloseListener;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.listeners.OnResponseListener;
import com.torrelin.baselib.listeners.OnTakePhotoStateListener;
import com.torrelin.baselib.listeners.OnWifiResponseListener;
import com.torrelin.baselib.listeners.ScaleClickListener;
import com.torrelin.baselib.okhttp.CallBackUtil;
import com.torrelin.baselib.okhttp.JsonParser;
import com.torrelin.baselib.okhttp.RequestClient;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.FormatUtil;
import com.drasano.http.ErrorCode;
import com.drasano.http.HttpPresenter;
import com.drasano.http.OnResultListener;
import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.utils.AnimationUtil;
import com.drasano.idepstech.view.OkDialog;
import com.drasano.idepstech.wifi.MoLinkController;
import com.drasano.idepstech.wifi.WifiCameraController;
import com.drasano.opengl.JfGLSurfaceView;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Receives clicks from its own buttons, Wi-Fi connection and device-notification callbacks, and
 * USB attach events from GlobalListener.
 */
public class CameraWifiActivity extends BaseActivity implements View.OnClickListener, OnWifiResponseListener, GlobalListener.OnUsbAttachListener {

    private JfGLSurfaceView wifiPreviewView;
    /**
     * Created in initView with wifiCameraStateListener, so every preview start, previewing and
     * stop event from it reaches mainHandler; onResume and the other lifecycle hooks rely on it
     * being set there first.
     */
    private WifiCameraController wifiCameraController;

    protected ImageButton btnReturn;
    protected ImageButton btnGallery;
    protected ImageButton btnSetting;
    protected ImageButton btnRotate;
    private ImageButton btnTakePic;
    protected ImageView imgLowPower;

    protected TextView tvRecordTime;
    private ImageButton btnRecord;

    private ImageButton btnExposureAdd;
    private ImageButton btnExposureReduce;
    private ImageButton btnExposureRestore;

    private ImageButton btnFocus;
    private ImageView imgBenchLine;
    private TextView tvFwVersion;
    private ImageButton btnSwitchCamera;

    private ConstraintLayout layoutCtrl;
    private LinearLayout layoutBottom;
    private ImageView loadingView;//加载中的View

    private OkDialog noConnectDialog;
    private OkDialog noImageDialog;

    /**
     * Message codes for mainHandler; the USB codes are handled in the same cases as their Wi-Fi
     * counterparts.
     */
    private final int USB_PREVIEWING = 0x01;
    private final int WIFI_PREVIEWING = 0x02;
    private final int RECORD_START = 0x03;
    private final int RECORDING = 0x04;
    private final int RECORD_STOP = 0x05;
    private final int RECORD_ERROR = 0x06;
    private final int USB_PREVIEW_START = 0x07;
    private final int USB_PREVIEW_STOP = 0x08;
    private final int WIFI_PREVIEW_START = 0x09;
    private final int WIFI_PREVIEW_STOP = 0x0A;
    private final int RECREATE_ACTIVITY = 0X0B;

    /**
     * Set when a photo request is issued and cleared on the UI thread by either result callback,
     * so extra taps are ignored while a shot is pending.
     */
    private boolean isTakePhoto = false;
    private boolean isButtonsShow = true;//按钮是否显示
    /**
     * Set before the camera-switch request and cleared in every one of its callbacks, so only one
     * switch request is in flight at a time.
     */
    private boolean isCameraSwitching = false;//摄像头是否正在切换
    /**
     * Read by the MoLink key listener so hardware button presses are dropped while the activity is
     * paused.
     */
    private boolean isPause = false;
    /**
     * Guards MoLink resolution stepping; cleared by both the success and failure callbacks of
     * nextResolution.
     */
    private boolean isSetResolution = false;//是否正在切换分辨率

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStateBarShow(false);
        setContentView(R.layout.activity_camera);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initView();
        // Must run before checkConnect, because the not-connected dialog is sized from the
        // GlobalState screen dimensions set here.
        configScreenSize();
        // Registration is undone in onDestroy with removeCallback.
        DeviceInfoManager.getInstance().addCallback(this);
        // Shows the not-connected dialog at once if the device for the saved connection type is
        // absent.
        checkConnect();
        GlobalListener.addUsbAttachListener(this);
    }

    private void initView() {
        wifiPreviewView = findViewById(R.id.wifi_camera_view);
        // The controller reports preview events to wifiCameraStateListener, which only posts
        // messages to mainHandler.
        wifiCameraController = new WifiCameraController(this, wifiCameraStateListener);
        PreviewManager.getInstance().setGlSurfaceView(wifiPreviewView);
        // A single tap on the preview toggles the control panels through onShowViewTap.
        PreviewManager.getInstance().setPreviewListener(new PreviewManager.OnPreviewListener() {
            @Override
            public void onSingleTouched() {
                onShowViewTap();
            }
        });

        layoutBottom = findViewById(R.id.layout_bottom);

        //获取控件
        layoutCtrl = findViewById(R.id.layout_ctrl);
        btnExposureAdd = findViewById(R.id.btn_exposure_add);
        btnExposureReduce = findViewById(R.id.btn_exposure_reduce);
        btnExposureRestore = findViewById(R.id.btn_exposure_restore);
        btnFocus = findViewById(R.id.btn_focus);
        imgBenchLine = findViewById(R.id.img_bench_line);
        tvFwVersion = findViewById(R.id.tv_fw_version);
        btnExposureAdd.setOnClickListener(this);
        btnExposureReduce.setOnClickListener(this);
        btnExposureRestore.setOnClickListener(this);
        btnFocus.setOnClickListener(this);

        btnSwitchCamera = findViewById(R.id.btn_switch_camera);
        btnSwitchCamera.setOnClickListener(this);
        loadingView = findViewById(R.id.img_loading);
        btnGallery = findViewById(R.id.btn_media_gallery);
        btnSetting = findViewById(R.id.btn_setting);
        btnRotate = findViewById(R.id.btn_rotate);
        btnTakePic = findViewById(R.id.btn_take_picture);
        imgLowPower = findViewById(R.id.img_low_power);

        btnGallery.setOnClickListener(new ScaleClickListener() {
            @Override
            public void click(View v) {
                startActivity(new Intent(CameraWifiActivity.this, MediaGalleryActivity.class));
            }
        });

        btnSetting.setOnClickListener(new ScaleClickListener() {
            @Override
            public void click(View v) {
                // Recording and preview are stopped before leaving, so the settings screen opens
                // with the camera stream closed.
                wifiCameraController.stopRecording();
                wifiCameraController.stopPreview(null);
                // The MoLink settings screen opens only when the saved type is Wi-Fi and the last
                // device was MoLink; every other case goes to SettingActivity.
                if (SPHelper.getInstance().getConnectType() == GlobalState.TYPE_WIFI && SPHelper.getInstance().isLastMoLinkDevice()) {
                    startActivity(new Intent(CameraWifiActivity.this, MoLinkSettingActivity.class));
                } else {
                    startActivity(new Intent(CameraWifiActivity.this, SettingActivity.class));
                }
            }
        });
        btnRotate.setOnClickListener(this);
        btnTakePic.setOnClickListener(this);
        tvRecordTime = findViewById(R.id.tv_record_time);
        btnRecord = findViewById(R.id.btn_record);
        btnRecord.setOnClickListener(this);
        btnReturn = findViewById(R.id.btn_return);
        btnReturn.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        DDLog.i("onBackPressed");
        // The close listener is empty and finish runs right after, so the activity does not wait
        // for the preview to close.
        wifiCameraController.stopRecording();
        wifiCameraController.stopPreview(new OnPreviewCloseListener() {
            @Override
            public void onClosed() {
            }

            @Override
            public void onError(String error) {
            }
        });
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_switch_camera:
                // MoLink devices cycle through resolutions; other dual-camera devices switch
                // camera with a resolution request.
                if (GlobalState.isMoLinkDevice) {
                    // Runs only when a nonzero stream size is known, no resolution change is in
                    // progress and MoLink preview is active; recording and MoLink preview are
                    // stopped before asking for the next resolution.
                    if (null != GlobalState.moLinkWifiDeviceConfig && GlobalState.moLinkWifiDeviceConfig.streamWidth != 0 && GlobalState.moLinkWifiDeviceConfig.streamHeight != 0
                            && !isSetResolution && wifiCameraController.isMoLinkPreview()) {
                        isSetResolution = true;
                        wifiCameraController.stopRecording();
                        wifiCameraController.stopMoLinkPreview();
                        DDLog.e("开始切换分辨率");
                        MoLinkController.nextResolution(new MoLinkController.SetParamsListener() {
                            @Override
                            public void onSuccess() {
                                DDLog.e("设置成功");
                                isSetResolution = false;
                            }

                            @Override
                            public void onFailed() {
                                DDLog.e("设置失败");
                                isSetResolution = false;
                            }
                        });
                    }
                } else {
                    // Runs only while connected, with a device config present, no switch already
                    // pending, and config.switchCamera() returning true.
                    if (wifiCameraController != null && GlobalState.isWifiDeviceConnected && GlobalState.wifiDeviceConfig != null
                            && !isCameraSwitching && GlobalState.wifiDeviceConfig.switchCamera()) {
                        isCameraSwitching = true;
                        wifiCameraController.stopRecording();
                        wifiCameraController.stopPreview(null);
                        wifiCameraController.setSwitchCamera(true);
                        // The controller is marked as switching before the request; each of the
                        // three callbacks marks it back and clears isCameraSwitching.
                        RequestClient.setResolution(1, GlobalState.wifiDeviceConfig.curWifiResolution, new CallBackUtil() {
                            @Override
                            public Object onParseResponse(int requestState, Call call, Response response) {
                                // Parse errors are swallowed so the flag reset below still runs
                                // whatever the body holds.
                                try {
                                    String jsonStr = response.body().string();//获取json数据
                                    if (jsonStr != null) {
                                        JsonParser.getResultCode(jsonStr);
                                    }
                                } catch (Exception e) {
                                }
                                isCameraSwitching = false;
                                wifiCameraController.setSwitchCamera(false);
                                return null;
                            }

                            @Override
                            public void onResponse(int requestState, Object content) {
                                isCameraSwitching = false;
                                wifiCameraController.setSwitchCamera(false);
                            }

                            @Override
                            public void onFailure(int requestState, Call call, Exception e) {
                                isCameraSwitching = false;
                                wifiCameraController.setSwitchCamera(false);
                            }
                        });
                    }
                }
                break;
            case R.id.btn_record:
                // Without storage permission this tap only triggers the permission request and
                // nothing is recorded; the user has to tap again.
                if (checkPermission()) {
                    record();
                }
                break;
            case R.id.btn_return:
                finish();
                break;
            case R.id.btn_rotate:
                wifiCameraController.rotateVideo();
                break;
            case R.id.btn_take_picture:
                if (checkPermission()) {
                    takePhoto();
                }
                break;
            case R.id.btn_exposure_add:
                // The exposure calls ignore their Boolean result, so a failed change gives no
                // feedback here.
                DeviceInfoManager.getInstance().addExposure(new OnResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean isSuccess) {

                    }
                });
                break;
            case R.id.btn_exposure_reduce:
                DeviceInfoManager.getInstance().reduceExposure(new OnResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean isSuccess) {

                    }
                });
                break;
            case R.id.btn_exposure_restore:
                DeviceInfoManager.getInstance().restoreExposure(new OnResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean isSuccess) {

                    }
                });
                break;
            case R.id.btn_focus:
                // Toggles the bench-line overlay between visible and gone.
                imgBenchLine.setVisibility(imgBenchLine.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Below Android 6.0 this always returns true; otherwise it returns false and asks for write
     * access with request code 100 when access is not yet granted.
     */
    public boolean checkPermission() {
        //判断动态权限是否开启
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            requestPermissions(permissions, 100);
            return false;
        }
        return true;
    }

    /**
     * Acts only while previewing: a tap either starts recording or stops it, depending on the
     * controller's recording state.
     */
    private void record() {
        if (wifiCameraController.isPreviewing()) {
            if (!wifiCameraController.isRecord()) {//开始录像
                // Navigation buttons are disabled at start; they are re-enabled by the RECORD_STOP
                // or RECORD_ERROR message rather than here.
                wifiCameraController.startRecording(recordingStateListener);
                btnRecord.setImageResource(R.mipmap.img_btn_preview_recording);
                setRecordingUI(true);
            } else {//关闭录像
                // Recording stops only once getRecordTime() is above 2: at 2 the warning toast
                // shows and recording continues, at 3 it stops.
                if (wifiCameraController.getRecordTime() > 2) {//录制时间不少于指定时间
                    wifiCameraController.stopRecording();
                    btnRecord.setImageResource(R.mipmap.img_btn_preview_record);
                } else {
                    MyToast.showWarn(CameraWifiActivity.this, getResources().getString(R.string.txt_record_too_less));
                }
            }
        }
    }

    private void takePhoto() {
        // Ignores the request while a photo is pending or the stream is not previewing.
        if (isTakePhoto || !wifiCameraController.isPreviewing()) {
            return;
        }
        isTakePhoto = true;
        OnTakePhotoStateListener photoListener = new OnTakePhotoStateListener() {
            @Override
            public void onStart() {
                // The dimmed alpha signals the pending shot until a result callback restores it.
                btnTakePic.setAlpha(0.4f);
            }

            @Override
            public void onTakePhoto(final boolean isSuccess) {
                DDLog.i("拍照成功");
                // Either result restores the button; only a success shows the toast.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isSuccess) {
                            MyToast.showSucceed(CameraWifiActivity.this, getString(R.string.txt_take_picture_success));
                        }
                        isTakePhoto = false;
                        btnTakePic.setAlpha(1.0f);
                    }
                });
            }

            @Override
            public void onError(String error) {
                DDLog.e("拍照失败:" + error);
                // The failure toast appends the controller's error text to the localized message.
                CameraWifiActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToast.showFail(CameraWifiActivity.this, getString(R.string.txt_take_picture_failed) + ":" + error);
                        isTakePhoto = false;
                        btnTakePic.setAlpha(1.0f);
                    }
                });
            }
        };
        wifiCameraController.takePicture(photoListener);
    }

    @Override
    public void onWifiConnectStateChanged(final boolean isConnect) {
        super.onWifiConnectStateChanged(isConnect);
        // On disconnect with a USB device attached, the USB preview screen is opened; the code
        // below still runs before the finish takes effect.
        if (!isConnect && GlobalState.isUsbDeviceAttached()) {
            startActivity(new Intent(this, CameraUsbActivity.class));
            finish();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On connect the camera check runs before preview starts; on disconnect preview
                // and recording stop and the low-power icon is removed.
                if (isConnect) {
                    checkErrorCamera();
                    wifiCameraController.startPreview();
                } else {
                    wifiCameraController.stopPreview(null);
                    wifiCameraController.stopRecording();
                    dismissLowPowerImg();
                }
                // Runs for both outcomes so the not-connected dialog follows the new state.
                checkConnect();
            }
        });
        // For MoLink devices the switch button stays hidden until onGetConfig reports a dual
        // camera.
        if (isConnect && GlobalState.isMoLinkDevice) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnSwitchCamera.setVisibility(View.GONE);
                }
            });
            // Maps the device's hardware keys to the same onNotify handlers used by other
            // notifications; each key is dropped while paused and otherwise posted to the UI
            // thread.
            MoLinkController.setKeyButtonListener(new MoLinkController.KeyButtonListener() {
                @Override
                public void onKeyPhoto() {
                    if (isPause) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CameraWifiActivity.this.onNotifyTakePhoto();
                        }
                    });
                }

                @Override
                public void onKeyVideo() {
                    if (isPause) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CameraWifiActivity.this.onNotifyRecord();
                        }
                    });
                }

                @Override
                public void onKeyZoomIn() {
                    if (isPause) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CameraWifiActivity.this.onNotifyScaleToSmall();
                        }
                    });
                }

                @Override
                public void onKeyZoomOut() {
                    if (isPause) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CameraWifiActivity.this.onNotifyScaleToBig();
                        }
                    });
                }

                @Override
                public void onGetConfig(MoLinkWifiDeviceConfig config) {
                    // Visibility follows the isDual flag of GlobalState.moLinkWifiDeviceConfig,
                    // skipped once the activity is finishing; exceptions are ignored.
                    if (null != config) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!CameraWifiActivity.this.isFinishing()) {
                                        btnSwitchCamera.setVisibility(GlobalState.moLinkWifiDeviceConfig.isDual ? View.VISIBLE : View.GONE);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                }
            });

        }
    }


    /**
     * 监听录像状态
     */
    private OnRecordingStateListener recordingStateListener = new OnRecordingStateListener() {
        // Recording callbacks are turned into mainHandler messages so view changes happen on the
        // main thread.
        @Override
        public void OnRecordStart() {
            mainHandler.sendEmptyMessage(RECORD_START);
        }

        @Override
        public void OnRecordProgress(int second) {
            // The elapsed seconds travel in arg1 and are formatted by the RECORDING case.
            Message msg = new Message();
            msg.what = RECORDING;
            msg.arg1 = second;
            mainHandler.sendMessage(msg);
        }

        @Override
        public void OnRecordEnd() {
            mainHandler.sendEmptyMessage(RECORD_STOP);
        }

        @Override
        public void onError(String error) {
            Message msg = new Message();
            msg.what = RECORD_ERROR;
            msg.obj = error;
            // The literal error "not support" is replaced by a localized message; any other error
            // text is shown as given.
            if (error.equals("not support")) {
                msg.obj = getResources().getString(R.string.txt_your_phone_not_support);
            }
            mainHandler.sendMessage(msg);
        }

        @Override
        public void onRecordResolutionChanged() {
            // Shows a 4000 ms warning directly from the callback instead of going through
            // mainHandler.
            MyToast.showWarnWithTime(CameraWifiActivity.this, getString(R.string.txt_resolution_not_support), 4000);
        }
    };

    /**
     * 监听相机状态
     */
    private WifiCameraController.OnWifiCameraEventListener wifiCameraStateListener = new WifiCameraController.OnWifiCameraEventListener() {

        // Preview events are posted as message codes; reconnect failure shows the no-image dialog
        // on the UI thread.
        @Override
        public void onPreviewStart() {
            mainHandler.sendEmptyMessage(WIFI_PREVIEW_START);
        }

        @Override
        public void onPreviewing() {
            mainHandler.sendEmptyMessage(WIFI_PREVIEWING);
        }

        @Override
        public void onPreviewStop() {
            mainHandler.sendEmptyMessage(WIFI_PREVIEW_STOP);
        }

        @Override
        public void onReconnectFailed() {
            CameraWifiActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showNoImageErrorDialog();
                }
            });
        }
    };

    /**
     * Built during field initialization, so it uses the looper of the thread that constructs the
     * activity, the main thread; messages arriving after finish are dropped.
     */
    private Handler mainHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (isFinishing()) {
                return false;
            }
            switch (msg.what) {
                case RECORD_START:
                    DDLog.w("录制开始");
                    btnRecord.setImageResource(R.mipmap.img_btn_preview_recording);
                    tvRecordTime.setVisibility(View.VISIBLE);
                    break;
                case RECORDING:
                    // msg.arg1 holds the seconds recorded so far, passed from OnRecordProgress.
                    String time = FormatUtil.getFormatTime(msg.arg1);
                    tvRecordTime.setText(time);
                    break;
                case RECORD_STOP:
                    DDLog.i(" 录制结束 ");
                    tvRecordTime.setVisibility(View.INVISIBLE);
                    tvRecordTime.setText("00:00:00");
                    btnRecord.setImageResource(R.mipmap.img_btn_preview_record);
                    setRecordingUI(false);
                    PreviewManager.getInstance().onRecordEnd();
                    break;
                case RECORD_ERROR:
                    // The controller is told about the failure before the toast and the button
                    // state reset.
                    wifiCameraController.onRecordError();
                    MyToast.showFail(CameraWifiActivity.this, getResources().getString(R.string.txt_record_video_failed) + msg.obj);
                    setRecordingUI(false);
                    btnRecord.setImageResource(R.mipmap.img_btn_preview_record);
                    break;
                case USB_PREVIEWING:
                case WIFI_PREVIEWING:
                    DDLog.e("previewing...");
                    // The first frame hides the spinner and closes the no-image dialog if it is
                    // open.
                    hideLoadingView();
                    if (noImageDialog != null && noImageDialog.isShowing()) {
                        noImageDialog.dismiss();
                    }
                    break;
                case USB_PREVIEW_START:
                case WIFI_PREVIEW_START:
                    // The spinner is shown and then the case falls through to the second
                    // checkConnect; if the device is absent, checkConnect hides the spinner again.
                    checkConnect();
                    showLoadingView();
                    // 继续执行下面的连接检查
                case WIFI_PREVIEW_STOP:
                    checkConnect();
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Uses layoutCtrl's current visibility as the toggle state and keeps isButtonsShow in step so
     * onGetInfo leaves hidden panels alone.
     */
    private void onShowViewTap() {
        if (layoutCtrl.getVisibility() == View.VISIBLE) {
            isButtonsShow = false;
            AnimationUtil.transOutRight(layoutCtrl);
            btnReturn.setVisibility(View.GONE);
            // The bottom panel is animated only on WMS010 devices, the only ones where onGetInfo
            // shows it.
            if (GlobalState.isWMS010()) {
                AnimationUtil.transOutBottom(layoutBottom);
            }
            btnSwitchCamera.setVisibility(View.GONE);
        } else {
            isButtonsShow = true;
            AnimationUtil.transInRight(layoutCtrl);
            btnReturn.setVisibility(View.VISIBLE);
            if (GlobalState.isWMS010()) {
                AnimationUtil.transInBottom(layoutBottom);
            }
            // The switch button comes back only if either the standard config reports a dual
            // camera or the MoLink config is dual.
            if ((GlobalState.wifiDeviceConfig != null && GlobalState.wifiDeviceConfig.isDualCamera()) || (GlobalState.isMoLinkDevice && GlobalState.moLinkWifiDeviceConfig != null && GlobalState.moLinkWifiDeviceConfig.isDual)) {
                btnSwitchCamera.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns early when already visible so the rotation animation is not restarted.
     */
    private void showLoadingView() {
        if (loadingView == null || loadingView.getVisibility() == View.VISIBLE) {
            return;
        }
        loadingView.setVisibility(View.VISIBLE);
        loadingView.bringToFront();
        AnimationUtil.selfRotate(loadingView);

    }

    /**
     * The animation is cleared even when the view is already gone, leaving no running rotation
     * behind.
     */
    private void hideLoadingView() {
        if (loadingView != null) {
            if (loadingView.getVisibility() == View.VISIBLE) {
                loadingView.setVisibility(View.GONE);
            }
            loadingView.clearAnimation();
        }
    }

    /**
     * Work is posted to the UI thread; synchronized covers only the posting, not the dialog
     * updates.
     */
    private synchronized void checkConnect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                // The dialog is created once, choosing its text from the connection type at that
                // moment.
                if (noConnectDialog == null) {
                    if (SPHelper.getInstance().getConnectType() == GlobalState.TYPE_USB) {
                        noConnectDialog = new OkDialog(CameraWifiActivity.this, getString(R.string.txt_device_not_connect), CameraWifiActivity.this.getString(R.string.txt_usb_not_connect_dialog));
                    } else {
                        noConnectDialog = new OkDialog(CameraWifiActivity.this, getString(R.string.txt_device_not_connect), CameraWifiActivity.this.getString(R.string.txt_device_not_connect_to_setting));
                        noConnectDialog.setOkButtonClickListener(new OkDialog.onOkButtonClickListener() {
                            @Override
                            public void onButtonClicked() {
                            }
                        });
                    }
                    // Sized from the landscape screen values, e.g. 1920x1080 gives 768 by 864
                    // pixels.
                    noConnectDialog.setSize(GlobalState.screenWidth * 2 / 5, GlobalState.screenHeight * 4 / 5);
                }
                // Content is reset on each call because the saved connection type may have changed
                // since the dialog was created.
                noConnectDialog.setContent(SPHelper.getInstance().getConnectType() == GlobalState.TYPE_USB ? CameraWifiActivity.this.getString(R.string.txt_usb_not_connect_dialog) : CameraWifiActivity.this.getString(R.string.txt_device_not_connect_to_setting));
                // Absence is judged by the saved connection type: Wi-Fi checks
                // isWifiDeviceConnected, USB checks isUsbDeviceAttached().
                if ((SPHelper.getInstance().getConnectType() == GlobalState.TYPE_WIFI && !GlobalState.isWifiDeviceConnected)
                        || (SPHelper.getInstance().getConnectType() == GlobalState.TYPE_USB && !GlobalState.isUsbDeviceAttached())) {
                    if (!noConnectDialog.isShowing()) {
                        noConnectDialog.show();
                        //没有连接的时候 隐藏“没有图像”对话框
                        if (null != noImageDialog && noImageDialog.isShowing()) {
                            noImageDialog.dismiss();
                        }
                    }
                    // Hides the spinner whenever the device is absent, including after a
                    // preview-start message has just shown it.
                    hideLoadingView();
                } else {
                    if (noConnectDialog.isShowing()) {
                        noConnectDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * 显示 无图像 对话框
     */
    private void showNoImageErrorDialog() {
        // The dialog is created once with text chosen by connection type; showing it closes the
        // not-connected dialog so only one is visible.
        if (isFinishing()) {
            return;
        }
        if (noImageDialog == null) {
            if (SPHelper.getInstance().getConnectType() == GlobalState.TYPE_USB) {
                noImageDialog = new OkDialog(this, getString(R.string.txt_usb_no_image_title), getString(R.string.txt_usb_no_image_content), getString(R.string.txt_depstech_email));
            } else if (SPHelper.getInstance().getConnectType() == GlobalState.TYPE_WIFI) {
                noImageDialog = new OkDialog(this, getString(R.string.txt_wifi_no_image_title), getString(R.string.txt_wifi_no_image_content), getString(R.string.txt_depstech_email));
            }
        }
        if (!noImageDialog.isShowing()) {
            noImageDialog.show();
            //相机错误的时候隐藏连接对话框
            if (null != noConnectDialog && noConnectDialog.isShowing()) {
                noConnectDialog.dismiss();
            }
        }
        //上传无图像事件给服务器
        HttpPresenter.getInstance().postBadState(this, ErrorCode.ERROR_CODE_PLUGIN_NO_PREVIEW, "",
                new OnResultListener<String>() {
                    @Override
                    public void onSuccess(String body) {

                    }

                    @Override
                    public void onFailed(Exception e) {

                    }
                });
    }

    /**
     * 检测摄像头状态
     */
    private void checkErrorCamera() {
        // A config that exists but reports no supported resolutions is treated as a camera with no
        // image; nothing happens when the config is null.
        if (GlobalState.wifiDeviceConfig != null && (GlobalState.wifiDeviceConfig.wifiSupportResolutionList == null || GlobalState.wifiDeviceConfig.wifiSupportResolutionList.size() == 0)) {
            showNoImageErrorDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPause = false;
        // The firmware version label shows only in debug builds and when the camera has reported a
        // version.
        if (GlobalState.wifiDeviceConfig != null && GlobalState.wifiDeviceConfig.wifiCameraVersion != null && MyApplication.isDebug(this)) {
            tvFwVersion.setVisibility(View.VISIBLE);
            tvFwVersion.setText("固件版本:" + GlobalState.wifiDeviceConfig.wifiCameraVersion);
        } else {
            tvFwVersion.setVisibility(View.GONE);
        }
        checkErrorCamera();
        wifiCameraController.onActivityResume();
    }

    @Override
    protected void onPause() {
        // The flag is set before pausing the controller so MoLink key presses are dropped from
        // this point on.
        isPause = true;
        wifiCameraController.onActivityPause();
        dismissLowPowerImg();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The controller is paused again here as well as in onPause.
        wifiCameraController.onActivityPause();
    }

    @Override
    protected void onDestroy() {
        // Unregisters from every source this activity listens to, then releases the dialogs and
        // the controller.
        NetworkStateReceiver.getInstance().removeCallback(this);
        wifiCameraController.onActivityDestroy();
        if (noConnectDialog != null) {
            noConnectDialog.dismiss();
            noConnectDialog = null;
        }
        if (noImageDialog != null) {
            noImageDialog.dismiss();
        }
        DeviceInfoManager.getInstance().removeCallback(this);
        GlobalListener.removeUsbAttachListener(this);
        super.onDestroy();
    }

    /**
     * 录像中相关按钮不可操作
     */
    private void setRecordingUI(boolean isRecording) {
        // While recording, return, gallery and settings are disabled and dimmed to 0.3 alpha;
        // false restores them fully.
        btnReturn.setEnabled(!isRecording);
        btnGallery.setEnabled(!isRecording);
        btnSetting.setEnabled(!isRecording);
        btnReturn.setAlpha(isRecording ? 0.3f : 1f);
        btnGallery.setAlpha(isRecording ? 0.3f : 1f);
        btnSetting.setAlpha(isRecording ? 0.3f : 1f);
    }

    /**
     * Always stores the dimensions in landscape form: in portrait 1080x2340 becomes screenWidth
     * 2340 and screenHeight 1080.
     */
    public void configScreenSize() {
        int orientation = this.getResources().getConfiguration().orientation;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            GlobalState.screenWidth = dm.heightPixels;
            GlobalState.screenHeight = dm.widthPixels;
        } else {
            GlobalState.screenWidth = dm.widthPixels;
            GlobalState.screenHeight = dm.heightPixels;
        }
        DDLog.i("屏幕宽高:" + GlobalState.screenWidth + "," + GlobalState.screenHeight);
    }

    @Override
    public void onNotifyRecord() {
        super.onNotifyRecord();
        record();
    }

    @Override
    public void onNotifyScaleToBig() {
        super.onNotifyScaleToBig();
        wifiCameraController.scaleToBig(null);
    }

    @Override
    public void onNotifyScaleToSmall() {
        super.onNotifyScaleToSmall();
        wifiCameraController.scaleToSmall(null);
    }

    @Override
    public void onNotifyTakePhoto() {
        super.onNotifyTakePhoto();
        takePhoto();
    }

    @Override
    public void onNotifyChangeResolution() {
        // A resolution change from the device stops any recording in progress.
        super.onNotifyChangeResolution();
        wifiCameraController.stopRecording();
    }

    @Override
    public void onNotifyLowPowerHeartbeat() {
        super.onNotifyLowPowerHeartbeat();
        showLowPowerImg();
    }

    @Override
    public void onNotifyNormalHeartbeat() {
        // A normal heartbeat after the device reported detached restarts the preview and clears
        // the low-power icon.
        if (GlobalState.wifiDeviceConfig != null && GlobalState.wifiDeviceConfig.isDeviceDetached) {
            wifiCameraController.startPreview();
        }
        dismissLowPowerImg();
        super.onNotifyNormalHeartbeat();
    }

    @Override
    public void onNotifyCameraDetached() {
        // A camera detach stops recording before closing the preview.
        super.onNotifyCameraDetached();
        wifiCameraController.stopRecording();
        wifiCameraController.stopPreview(null);
    }

    /**
     * True while the low-power icon is shown and animating; it stops the animation from being
     * restarted and lets dismiss skip when nothing is shown.
     */
    private boolean isAnimating = false;

    private void showLowPowerImg() {
        if (imgLowPower != null && !isAnimating) {
            isAnimating = true;
            imgLowPower.setVisibility(View.VISIBLE);
            AnimationUtil.alpha(imgLowPower);
        }
    }

    private void dismissLowPowerImg() {
        if (imgLowPower != null && isAnimating) {
            isAnimating = false;
            imgLowPower.setVisibility(View.GONE);
            imgLowPower.clearAnimation();
        }
    }

    /**
     * Bottom panel visibility changes only while the controls are shown, so a hidden layout stays
     * hidden after a tap.
     */
    @Override
    public void onGetInfo(WifiDeviceConfig wifiDeviceConfig) {
        if (wifiDeviceConfig != null) {
            if (GlobalState.isWMS010()) {
                if (isButtonsShow) {
                    layoutBottom.setVisibility(View.VISIBLE);
                }
            } else {
                if (isButtonsShow) {
                    layoutBottom.setVisibility(View.GONE);
                    imgBenchLine.setVisibility(View.GONE);
                }
            }
            // The switch button is shown only for dual-camera devices when the saved connection
            // type is Wi-Fi.
            if (wifiDeviceConfig.isDualCamera() && SPHelper.getInstance().getConnectType() == GlobalState.TYPE_WIFI) {
                btnSwitchCamera.setVisibility(View.VISIBLE);
            } else {
                btnSwitchCamera.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onUsbAttached() {
        //usb连接时 如果wifi未连接 则跳转到USB预览界面
        if (!GlobalState.isWifiDeviceConnected && GlobalState.isUsbDeviceAttached()) {
            startActivity(new Intent(this, CameraUsbActivity.class));
            finish();
        }
    }

    @Override
    public void onUsbDetached() {

    }
}
