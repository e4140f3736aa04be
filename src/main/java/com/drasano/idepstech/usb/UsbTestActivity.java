/*
 * Minimal screen for trying the USB camera path by hand: a button shows the library's
 * device-picker dialog when no camera is held and closes the camera otherwise. The manager gets a
 * listener whose callbacks do nothing, so frames are discarded; the camera still opens through the
 * manager's own delayed open after connect. Monitor registration follows onStart and onStop.
 */
package com.drasano.idepstech.usb;

import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.drasano.idepstech.BaseActivity;
import com.drasano.idepstech.R;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;

public class UsbTestActivity extends BaseActivity implements CameraDialog.CameraDialogParent {
    private static final boolean DEBUG = true;
    private static final String TAG = "ddlog";
    private ImageButton mCameraButton;

    private UsbCameraManager usbCameraManager;

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // getUVCCamera turns non-null only at the end of an open on the executor, so a click
            // during an open shows the dialog again.
            if (usbCameraManager.getUVCCamera() == null) {
                CameraDialog.showDialog(UsbTestActivity.this);
            } else {
                usbCameraManager.closeCamera();
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usb_test);
        mCameraButton = findViewById(R.id.camera_button);
        mCameraButton.setOnClickListener(mOnClickListener);
        usbCameraManager = new UsbCameraManager(this, new UsbCameraManager.OnUVCCameraListener() {
            @Override
            public void onFrame(byte[] frameData, Size size) {

            }

            @Override
            public void onConnect() {

            }

            @Override
            public void onAttach(UsbDevice device) {

            }

            @Override
            public void onDetach() {

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        usbCameraManager.register();
    }

    @Override
    protected void onStop() {
        // Unregisters the monitor before the superclass stops, pairing with the register in
        // onStart.
        usbCameraManager.activityOnStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        usbCameraManager.activityOnDestroy();
        mCameraButton = null;
        super.onDestroy();
    }

    @Override
    public USBMonitor getUSBMonitor() {
        return usbCameraManager.getUSBMonitor();
    }

    @Override
    public void onDialogResult(boolean canceled) {
        if (canceled) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }
}
