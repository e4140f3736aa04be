/*
 * Shows the USB camera screen. Frames from UsbCameraReceiver arrive in onFrameCallback and are
 * turned into Y, U and V planes: JPEG frames through LocalJpegPlayer, other frames through
 * NativePlayer's YUYV to I420 conversion. Both paths end in yuvListener, which hands the planes to
 * the PreviewManager singleton. Photo and recording buttons act only while the receiver reports
 * STATE_PREVIEWING, and they size their output from the current size in
 * GlobalState.usbDeviceConfig. USB state changes drive the loading dialog and connection checks,
 * and can hand off to CameraWifiActivity. The receiver callback added in onCreate is removed again
 * in onDestroy.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.hjq.xtoast.MyToast;
import com.torrelin.baselib.config.GlobalState;
import com.drasano.ffmpeg.NativePlayer;
import com.drasano.idepstech.broadcast.UsbCameraReceiver;
import com.drasano.idepstech.listeners.OnUsbCameraListener;
import com.drasano.idepstech.view.Android10NotSupportDialog;
import com.drasano.jpeg.LocalJpegPlayer;
import com.drasano.jpeg.OnYuvListener;

/*
 * 连接时的UI
 * */
public class CameraUsbActivity extends BaseCameraActivity implements OnUsbCameraListener {

    private Android10NotSupportDialog android10NotSupportDialog;


    /**
     * Single sink for decoded frames. The JPEG decoder and the YUYV path in onFrameCallback both
     * deliver separate Y, U and V planes here.
     */
    private OnYuvListener yuvListener = new OnYuvListener() {
        @Override
        public void onYuv(int width, int height, byte[] y, byte[] u, byte[] v) {
            PreviewManager.getInstance().onPreviewData(y, u, v, width, height);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativePlayer.init(this, new Handler());
        // The JPEG player is torn down and set up again on each creation, before its YUV listener
        // is attached.
        LocalJpegPlayer.destroy();
        LocalJpegPlayer.init();
        LocalJpegPlayer.setYuvListener(yuvListener);

        // Registers for state and frame callbacks; the matching removeCallback is in onDestroy.
        UsbCameraReceiver.getInstance().addUsbCallback(this);

        PreviewManager.getInstance().setPreviewListener(new PreviewManager.OnPreviewListener() {
            @Override
            public void onSingleTouched() {
                onShowViewTap();
            }
        });
    }

    @Override
    public void onTakePhoto() {
        // Ignores the tap while a capture is still in progress, so one press cannot start two
        // captures.
        if (PreviewManager.getInstance().isTakePhoto())
            return;
        if (UsbCameraReceiver.getInstance().getState() == UsbCameraReceiver.UsbState.STATE_PREVIEWING) {
            PreviewManager.getInstance().takePhoto(GlobalState.usbDeviceConfig.getCurSize().width, GlobalState.usbDeviceConfig.getCurSize().height, takePhotoListener);
        }
    }

    @Override
    public void onRecordVideo() {
        if (PreviewManager.getInstance().isRecord()) {
            // A recording stops only once getRecordTime exceeds 2. A shorter one keeps running and
            // a warning toast is shown instead.
            if (PreviewManager.getInstance().getRecordTime() > 2) {
                PreviewManager.getInstance().stopRecord();
            } else
                MyToast.showWarn(this, getResources().getString(R.string.txt_record_too_less));
        } else {
            if (UsbCameraReceiver.getInstance().getState() == UsbCameraReceiver.UsbState.STATE_PREVIEWING) {
                PreviewManager.getInstance().startRecord(GlobalState.TYPE_USB, GlobalState.usbDeviceConfig.getCurSize().width, GlobalState.usbDeviceConfig.getCurSize().height, recordListener);
                setRecordingUI(true);
            }
        }
    }

    @Override
    public void onForceStopRecord() {
        if (PreviewManager.getInstance().isRecord()) {
            PreviewManager.getInstance().stopRecord();
        }
    }

    @Override
    public void onWifiSwitchCamera() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UsbCameraReceiver.getInstance().removeCallback(this);

    }

    @Override
    public void onStateChanged(UsbCameraReceiver.UsbState state) {
        if (state == UsbCameraReceiver.UsbState.STATE_PREVIEWING) {
            mainHandler.sendEmptyMessage(USB_PREVIEWING);
        } else if (state == UsbCameraReceiver.UsbState.STATE_DETACHED || state == UsbCameraReceiver.UsbState.STATE_NONE) {
            // On detach or no device, any recording is stopped and the preview cleared. The screen
            // moves to WiFi only if a WiFi device is connected.
            PreviewManager.getInstance().stopRecord();
            checkConnect();
            PreviewManager.getInstance().clearView();
            if (GlobalState.isWifiDeviceConnected) {
                startActivity(new Intent(CameraUsbActivity.this, CameraWifiActivity.class));
                this.finish();
            }
        } else if (state == UsbCameraReceiver.UsbState.STATE_ATTACHED) {
            showLoadingDialog();
            checkConnect();
            if (GlobalState.isAndroid10TargetOver28) {
                // Dialog work is posted to the UI thread. The dialog is created once, reused, and
                // not shown again while it is already showing.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (android10NotSupportDialog == null)
                            android10NotSupportDialog = new Android10NotSupportDialog(CameraUsbActivity.this);
                        if (!android10NotSupportDialog.isShowing())
                            android10NotSupportDialog.show();
                    }
                });
            }
        }
    }


    @Override
    public void onWifiConnectStateChanged(boolean available) {
        super.onWifiConnectStateChanged(available);
        // Leaves for the WiFi screen only when WiFi is available, a WiFi device is connected and
        // no USB device is attached, so an attached USB camera keeps this screen.
        if (available && GlobalState.isWifiDeviceConnected && !GlobalState.isUsbDeviceAttached()) {
            startActivity(new Intent(CameraUsbActivity.this, CameraWifiActivity.class));
            this.finish();
        }
    }


    @Override
    public void onFrameCallback(byte[] frame, boolean isJpeg, int width, int height) {
        // Frames are dropped while no USB device configuration is set.
        if (GlobalState.usbDeviceConfig != null) {
            if (isJpeg) {
                LocalJpegPlayer.decode(frame, frame.length);
            } else {
                // I420 needs a full-size Y plane and quarter-size U and V planes. For 640x480, Y
                // is 307200 bytes and U and V are 76800 each. New arrays are allocated for every
                // frame.
                int ySize = width * height;
                int uvSize = ySize / 4;
                byte[] yData = new byte[ySize];
                byte[] uData = new byte[uvSize];
                byte[] vData = new byte[uvSize];
                NativePlayer.yuyvToI420(frame, width, height, yData, uData, vData);
                yuvListener.onYuv(width, height, yData, uData, vData);
            }
        }
    }

}
