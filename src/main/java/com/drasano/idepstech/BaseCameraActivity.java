/*
 * Provides the shared camera preview screen that subclasses finish by supplying photo capture,
 * video recording, forced recording stop and Wi-Fi camera switching. onCreate inflates the layout
 * and wires the buttons, and most clicks are routed through onClick, where capture and recording
 * first pass a storage-permission check. Recording and preview events that may arrive on other
 * threads are posted to mainHandler, which updates the record timer, buttons, loading spinner and
 * connection dialog on the main thread. Connection state is read from SPHelper and GlobalState,
 * and showing either error dialog dismisses the other. PreviewManager receives the GL surface and
 * is told when preview resumes and when recording ends or fails.
 */
package com.drasano.idepstech;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.hjq.xtoast.MyToast;
import com.torrelin.baselib.DeviceInfoManager;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.listeners.OnResponseListener;
import com.torrelin.baselib.listeners.OnTakePhotoStateListener;
import com.torrelin.baselib.listeners.ScaleClickListener;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.FormatUtil;
import com.drasano.http.ErrorCode;
import com.drasano.http.HttpPresenter;
import com.drasano.http.OnResultListener;
import com.drasano.idepstech.broadcast.UsbCameraReceiver;
import com.drasano.idepstech.utils.AnimationUtil;
import com.drasano.idepstech.view.OkDialog;
import com.drasano.opengl.JfGLSurfaceView;
import com.serenegiant.usb.Size;

/**
 * Implements View.OnClickListener itself, so each button registered with "this" is dispatched by
 * view id in onClick.
 */
public abstract class BaseCameraActivity extends BaseActivity implements View.OnClickListener {
    //USB
    public final int USB_PREVIEWING = 1;
    //WIFI
    public final int WIFI_PREVIEWING = 2;

    /**
     * Values of Message.what that recordListener sends to mainHandler to drive the recording UI.
     */
    public final int RECORD_START = 3;
    public final int RECORDING = 4;
    public final int RECORD_STOP = 5;
    public final int RECORD_ERROR = 6;

    /**
     * Preview lifecycle codes read by mainHandler; USB_PREVIEW_STOP has no case there, so it falls
     * to the default branch and changes nothing.
     */
    public final int USB_PREVIEW_START = 7;
    public final int USB_PREVIEW_STOP = 8;
    public final int WIFI_PREVIEW_START = 9;
    public final int WIFI_PREVIEW_STOP = 10;

    /**
     * Request code for SettingActivity, matched again in onActivityResult to accept a returned
     * size.
     */
    private final int REQUEST_SETTING = 100;
    private ConstraintLayout layoutCtrl;
    private LinearLayout layoutBottom;
    private TextView tvFwVersion;

    /**
     * Guards showLowPowerImg and dismissLowPowerImg so each acts only on a real change of state
     * and the blink animation is not restarted on repeated calls.
     */
    private boolean isAnimating = false;
    private OkDialog noConnectDialog;
    private OkDialog noImageDialog;
    private ImageView loadingView;
    private boolean isButtonsShow = true;
    private JfGLSurfaceView glSurfaceView;

    /**
     * Protected so subclasses can reach these controls directly.
     */
    protected ImageButton btnGallery;
    private ImageButton btnFocus;
    private ImageButton btnSwitchCamera;
    protected ImageButton btnReturn;
    protected ImageButton btnSetting;
    protected ImageButton btnRotate;
    private ImageButton btnTakePic;
    private ImageButton btnRecord;
    private ImageButton btnExposureAdd;
    private ImageButton btnExposureReduce;
    private ImageButton btnExposureRestore;
    private ImageView imgBenchLine;
    //低电压提示
    protected ImageView imgLowPower;

    protected TextView tvRecordTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initView, because every findViewById there looks
        // inside it.
        setContentView(R.layout.activity_camera);
        initView();
    }

    private void initView() {
        glSurfaceView = findViewById(R.id.wifi_camera_view);
        // Hands the surface to the PreviewManager singleton, so preview frames are drawn into this
        // activity's view.
        PreviewManager.getInstance().setGlSurfaceView(glSurfaceView);
        layoutBottom = findViewById(R.id.layout_bottom);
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


        // Gallery and settings use ScaleClickListener's click instead of this class's onClick, so
        // they have no case in the switch below.
        btnGallery.setOnClickListener(new ScaleClickListener() {
            @Override
            public void click(View v) {
                startActivity(new Intent(BaseCameraActivity.this, MediaGalleryActivity.class));
            }
        });

        btnSetting.setOnClickListener(new ScaleClickListener() {
            @Override
            public void click(View v) {
                // Recording is force-stopped through the subclass hook before either settings
                // screen opens.
                onForceStopRecord();
                // A Wi-Fi connection to a device flagged by isLastMoLinkDevice opens
                // MoLinkSettingActivity without waiting for a result; every other case uses
                // REQUEST_SETTING so onActivityResult can pick up a chosen size.
                if (SPHelper.getInstance().getConnectType() == GlobalState.TYPE_WIFI && SPHelper.getInstance().isLastMoLinkDevice()) {
                    //wifi  && molink device
                    startActivity(new Intent(BaseCameraActivity.this, MoLinkSettingActivity.class));
                } else {
                    startActivityForResult(new Intent(BaseCameraActivity.this, SettingActivity.class), REQUEST_SETTING);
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
    public void onClick(View v) {
        // Dispatches the buttons registered with this listener by view id; unknown ids fall to
        // default and do nothing.
        switch (v.getId()) {
            case R.id.btn_switch_camera:
                onWifiSwitchCamera();
                break;
            case R.id.btn_rotate:
                PreviewManager.getInstance().rotate();
                break;
            case R.id.btn_exposure_add:
                // Exposure changes go to DeviceInfoManager and the Boolean response is ignored, so
                // a failed change shows no feedback.
                DeviceInfoManager.getInstance().addExposure(new OnResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean success) {
                    }
                });

                break;
            case R.id.btn_exposure_reduce:
                DeviceInfoManager.getInstance().reduceExposure(new OnResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean success) {
                    }
                });
                break;
            case R.id.btn_exposure_restore:
                DeviceInfoManager.getInstance().restoreExposure(new OnResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean success) {
                    }
                });

                break;
            case R.id.btn_record:
                // When permission is still missing, checkPermission starts a request and returns
                // false, so this tap records nothing and the user must tap again after granting.
                if (checkPermission()) {
                    onRecordVideo();
                }
                break;
            case R.id.btn_return:
                finish();
                break;
            case R.id.btn_focus:
                // Toggles the bench-line overlay between VISIBLE and GONE; this button does not
                // change camera focus.
                imgBenchLine.setVisibility(imgBenchLine.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.btn_take_picture:
                if (checkPermission()) {
                    onTakePhoto();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runtime permissions exist only from API 23 (M); below that the storage permission is granted
     * at install and this returns true at once. Request code 100 goes to the permission callback,
     * a separate channel from REQUEST_SETTING's activity result.
     */
    public boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int wsCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (wsCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                return false;
            }
        }
        return true;
    }

    /**
     * While recording, return, gallery and settings are disabled and dimmed to 0.3 alpha so the
     * user cannot leave mid-recording; false restores alpha 1 and enables them.
     */
    public void setRecordingUI(boolean isRecording) {
        btnRecord.setImageResource(isRecording ? R.mipmap.img_btn_preview_recording : R.mipmap.img_btn_preview_record);
        btnReturn.setEnabled(!isRecording);
        btnGallery.setEnabled(!isRecording);
        btnSetting.setEnabled(!isRecording);
        btnReturn.setAlpha(isRecording ? 0.3f : 1f);
        btnGallery.setAlpha(isRecording ? 0.3f : 1f);
        btnSetting.setAlpha(isRecording ? 0.3f : 1f);
    }

    public void showLowPowerImg() {
        // Shows the low-power icon and starts its alpha animation once; later calls do nothing
        // until dismissLowPowerImg clears isAnimating.
        if (imgLowPower != null && !isAnimating) {
            isAnimating = true;
            imgLowPower.setVisibility(View.VISIBLE);
            AnimationUtil.alpha(imgLowPower);
        }
    }

    public void dismissLowPowerImg() {

        // clearAnimation is needed besides GONE, because a running view animation would otherwise
        // keep going.
        if (imgLowPower != null && isAnimating) {
            isAnimating = false;
            imgLowPower.setVisibility(View.GONE);
            imgLowPower.clearAnimation();
        }
    }

    private void showNoImageErrorDialog() {

        // Skips the dialog for a finishing activity, whose window can no longer host a dialog.
        if (isFinishing()) return;

        // The dialog is built once, with the USB or Wi-Fi text of the connection type in use at
        // that moment; later calls reuse that text even after the type changes.
        if (noImageDialog == null) {
            if (SPHelper.getInstance().getConnectType() == GlobalState.TYPE_USB) {
                noImageDialog = new OkDialog(BaseCameraActivity.this, getString(R.string.txt_usb_no_image_title), getString(R.string.txt_usb_no_image_content), getString(R.string.txt_depstech_email));
            } else if (SPHelper.getInstance().getConnectType() == GlobalState.TYPE_WIFI) {
                noImageDialog = new OkDialog(BaseCameraActivity.this, getString(R.string.txt_wifi_no_image_title), getString(R.string.txt_wifi_no_image_content), getString(R.string.txt_depstech_email));
            }

        }

        // Showing this dialog closes the not-connected dialog, so the two error prompts do not
        // stack.
        if (!noImageDialog.isShowing()) {
            noImageDialog.show();
            if (noConnectDialog != null && noConnectDialog.isShowing()) {

                noConnectDialog.dismiss();
            }
        }


        // Reports ERROR_CODE_PLUGIN_NO_PREVIEW on every call, even when the dialog was already
        // showing; success and failure are both ignored.
        HttpPresenter.getInstance().postBadState(this, ErrorCode.ERROR_CODE_PLUGIN_NO_PREVIEW, "", new OnResultListener<String>() {
            @Override
            public void onSuccess(String success) {
            }

            @Override
            public void onFailed(Exception e) {

            }
        });

    }

    private void dismissNoImageDialog() {
        if (noImageDialog != null && noImageDialog.isShowing()) {
            noImageDialog.dismiss();

        }
    }

    /**
     * Synchronized and posted to the UI thread, so callers on any thread can ask for a connection
     * re-check while dialog access stays on the main thread.
     */
    public synchronized void checkConnect() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;

                if (noConnectDialog == null) {
                    if (SPHelper.getInstance().getConnectType() == GlobalState.TYPE_USB) {
                        noConnectDialog = new OkDialog(BaseCameraActivity.this, getString(R.string.txt_device_not_connect)
                                , getString(R.string.txt_usb_not_connect_dialog));
                    } else {
                        noConnectDialog = new OkDialog(BaseCameraActivity.this, getString(R.string.txt_device_not_connect)
                                , getString(R.string.txt_device_not_connect_to_setting));
                        noConnectDialog.setOkButtonClickListener(new OkDialog.onOkButtonClickListener() {
                            @Override
                            public void onButtonClicked() {
                            }
                        });
                    }
                    // Sized from the screen: for example 2400 by 1080 gives 2400*2/5 = 960 wide
                    // and 4*1080/5 = 864 high.
                    noConnectDialog.setSize(GlobalState.screenWidth * 2 / 5, 4 * GlobalState.screenHeight / 5);
                }

                // The text is reset on every check because the dialog is built once, and the
                // connection type may have changed since then.
                noConnectDialog.setContent(SPHelper.getInstance().getConnectType() == GlobalState.TYPE_USB ? getString(R.string.txt_usb_not_connect_dialog) : getString(R.string.txt_device_not_connect_to_setting));

                // The dialog shows only when the device of the selected connection type is absent:
                // a Wi-Fi device not connected, or a USB device not attached.
                if ((SPHelper.getInstance().getConnectType() == GlobalState.TYPE_WIFI && !GlobalState.isWifiDeviceConnected)
                        ||
                        (SPHelper.getInstance().getConnectType() == GlobalState.TYPE_USB && !GlobalState.isUsbDeviceAttached())) {

                    if (!noConnectDialog.isShowing()) {
                        //出现wifi连接失败的提示时，也吧图传未连接的提示框关掉
                        noConnectDialog.show();
                        if (noImageDialog != null && noImageDialog.isShowing()) {

                            noImageDialog.dismiss();
                        }
                    }

                    // With no device there is no preview to wait for, so the spinner is hidden.
                    hideLoadingView();
                } else {
                    // Once the device is back the prompt is dismissed, so repeated checks both
                    // raise and clear it.
                    if (noConnectDialog.isShowing()) {

                        noConnectDialog.dismiss();
                    }
                }


            }
        });
    }

    private void showLoadingView() {


        // Starts the rotation only when the spinner is not yet visible, so repeated start messages
        // don't restart it; bringToFront keeps it above the GL surface.
        if (loadingView != null && loadingView.getVisibility() != View.VISIBLE) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.bringToFront();
            AnimationUtil.selfRotate(loadingView);
        }
    }

    private void hideLoadingView() {
        if (loadingView != null) {

            if (loadingView.getVisibility() == View.VISIBLE) {

                loadingView.setVisibility(View.GONE);
            }
            // Clears the animation even when the view was already hidden, so no rotation is left
            // running.
            loadingView.clearAnimation();
        }
    }

    public void onShowViewTap() {

        // Uses the control panel's visibility as the toggle: a visible panel slides out to the
        // right, otherwise it slides back in.
        if (layoutCtrl.getVisibility() == View.VISIBLE) {
            isButtonsShow = false;
            AnimationUtil.transOutRight(layoutCtrl);
            btnReturn.setVisibility(View.GONE);
            // On WMS010 models the bottom bar slides together with the side panel.
            if (GlobalState.isWMS010()) {
                //WMS010型号操作UI在底部
                AnimationUtil.transOutBottom(layoutBottom);
            }
            btnSwitchCamera.setVisibility(View.GONE);
        } else {
            isButtonsShow = true;
            AnimationUtil.transInRight(layoutCtrl);
            btnReturn.setVisibility(View.VISIBLE);
            if (GlobalState.isWMS010()) {

                //WMS010型号操作UI在底部
                AnimationUtil.transInBottom(layoutBottom);
            }
            // The switch-camera button reappears only when a Wi-Fi device config exists and
            // reports a dual camera; otherwise it stays hidden.
            if (GlobalState.wifiDeviceConfig != null) {
                if (GlobalState.wifiDeviceConfig.isDualCamera()) {
                    btnSwitchCamera.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    protected OnTakePhotoStateListener takePhotoListener = new OnTakePhotoStateListener() {
        @Override
        public void onStart() {
            // Dims the shutter to 0.4 while capture runs; every result path below restores alpha
            // 1.
            btnTakePic.setAlpha(0.4f);
        }

        @Override
        public void onTakePhoto(boolean success) {
            DDLog.i("拍照成功");
            if (success) {
                // Results may arrive off the main thread, so the toast and button change are
                // posted with runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        MyToast.showSucceed(BaseCameraActivity.this, getString(R.string.txt_take_picture_success));

                        btnTakePic.setAlpha(1f);
                    }
                });

            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToast.showFail(BaseCameraActivity.this, getString(R.string.txt_take_picture_failed));
                        btnTakePic.setAlpha(1f);
                    }
                });
            }
        }

        @Override
        public void onError(final String errorMsg) {
            DDLog.e("拍照失败:" + errorMsg);
            // The error text is appended to the localized failure message so the cause shows in
            // the toast.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    MyToast.showFail(BaseCameraActivity.this, getString(R.string.txt_take_picture_failed) + ":" + errorMsg);

                    btnTakePic.setAlpha(1f);
                }
            });
        }
    };

    /**
     * in this callback, we should set ui state
     */
    public OnRecordingStateListener recordListener = new OnRecordingStateListener() {
        @Override
        public void OnRecordStart() {
            // Each callback forwards a message to mainHandler instead of touching views, because
            // callbacks may come from a recording thread.
            mainHandler.sendEmptyMessage(RECORD_START);
        }

        @Override
        public void OnRecordProgress(int allTime) {
            Message msg = new Message();
            msg.what = RECORDING;
            // arg1 carries the elapsed time, which mainHandler formats with FormatUtil for the
            // timer label.
            msg.arg1 = allTime;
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
            // The literal "not support" is replaced by a localized unsupported-phone message; any
            // other error text goes into the toast unchanged.
            if (error.equals("not support")) {
                msg.obj = getResources().getString(R.string.txt_your_phone_not_support);
            } else {
                msg.obj = error;
            }
            mainHandler.sendMessage(msg);
        }

        @Override
        public void onRecordResolutionChanged() {
            // Shown directly rather than through mainHandler, as a warning that stays for 4000 ms.
            MyToast.showWarnWithTime(BaseCameraActivity.this, getString(R.string.txt_resolution_not_support), 4000);
        }
    };

    /**
     * Created while the activity is built on the main thread, so the Handler is bound to the main
     * looper and this callback may update views.
     */
    public Handler mainHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Messages arriving after finish are dropped so no views of a closing activity are
            // changed.
            if (isFinishing()) return false;
            String time;
            switch (message.what) {

                case RECORD_START:
                    DDLog.w("录制开始");
                    btnRecord.setImageResource(R.mipmap.img_btn_preview_recording);
                    tvRecordTime.setVisibility(View.VISIBLE);
                    break;
                case RECORDING:
                    time = FormatUtil.getFormatTime(message.arg1);
                    tvRecordTime.setText(time);
                    break;
                case RECORD_STOP:
                    DDLog.i(" 录制结束 ");
                    // INVISIBLE keeps the label's layout space, and the text is reset so the next
                    // recording starts from zero.
                    tvRecordTime.setVisibility(View.INVISIBLE);
                    tvRecordTime.setText("00:00:00");
                    btnRecord.setImageResource(R.mipmap.img_btn_preview_record);
                    // Buttons are re-enabled before PreviewManager is told that recording ended.
                    setRecordingUI(false);
                    PreviewManager.getInstance().onRecordEnd();

                    break;
                case RECORD_ERROR:
                    // PreviewManager is informed first, then the failure toast shows the error
                    // text from recordListener.
                    PreviewManager.getInstance().onRecordError();
                    MyToast.showFail(BaseCameraActivity.this, getResources().getString(R.string.txt_record_video_failed) + message.obj);
                    setRecordingUI(false);
                    btnRecord.setImageResource(R.mipmap.img_btn_preview_record);
                    break;
                // Frames are arriving: connection is re-checked, loading dialog, spinner and
                // no-image dialog are dismissed, and PreviewManager resumes.
                case USB_PREVIEWING:
                case WIFI_PREVIEWING:
                    DDLog.e("previewing...");
                    checkConnect();
                    dismissLoadingDialog();
                    PreviewManager.getInstance().onResume();
                    hideLoadingView();
                    dismissNoImageDialog();
                    break;
                // A preview is starting, so the spinner shows while checkConnect decides whether
                // the not-connected prompt is needed.
                case USB_PREVIEW_START:
                case WIFI_PREVIEW_START:
                    checkConnect();
                    showLoadingView();
                    checkConnect();
                    break;
                case WIFI_PREVIEW_STOP:
                    checkConnect();
                    break;

                default:
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onResume() {
        super.onResume();

        // The firmware version label shows only with a Wi-Fi device config that has a version and
        // when MyApplication.isDebug is true; otherwise it stays hidden.
        if ((GlobalState.wifiDeviceConfig != null) && (GlobalState.wifiDeviceConfig.wifiCameraVersion != null) && MyApplication.isDebug(this)) {
            tvFwVersion.setVisibility(View.VISIBLE);
            tvFwVersion.setText("固件版本:" + GlobalState.wifiDeviceConfig.wifiCameraVersion);
        } else {
            tvFwVersion.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from SettingActivity with data counts; its parcelable "size" extra,
        // when present, is sent to UsbCameraReceiver to change the USB preview size.
        if ((requestCode == REQUEST_SETTING) && (resultCode == Activity.RESULT_OK) && (data != null)) {
            Size size = data.getParcelableExtra("size");
            if (size != null) {
                UsbCameraReceiver.getInstance().updateSize(size);
            }

        }
    }

    /**
     * 拍照的抽象方法
     */
    public abstract void onTakePhoto();

    /**
     * 录制视频的抽象方法
     */
    public abstract void onRecordVideo();

    /**
     * force stop
     */
    public abstract void onForceStopRecord();

    /***
     * wifi模式下切换相机
     * */
    public abstract void onWifiSwitchCamera();
}
