// Stand-in for the UVC camera library's device picker (com.serenegiant.usb.CameraDialog): lists
// the attached USB devices; picking one asks the parent's USBMonitor for permission.
package com.serenegiant.usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;

import java.util.List;

public class CameraDialog {

    public interface CameraDialogParent {
        USBMonitor getUSBMonitor();

        void onDialogResult(boolean canceled);
    }

    /** The activity must implement CameraDialogParent. */
    public static void showDialog(Activity parent) {
        final CameraDialogParent dialogParent = (CameraDialogParent) parent;
        final USBMonitor monitor = dialogParent.getUSBMonitor();
        // Every attached USB device is listed, with no filtering, unlike the library's dialog,
        // which lists only devices matching its device filter resource.
        final List<UsbDevice> devices = monitor.getDeviceList(null);
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            UsbDevice device = devices.get(i);
            names[i] = device.getProductName() != null ? device.getProductName() : device.getDeviceName();
        }
        new AlertDialog.Builder(parent)
                .setTitle("USB camera")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        monitor.requestPermission(devices.get(which));
                        dialogParent.onDialogResult(false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        dialogParent.onDialogResult(true);
                    }
                })
                .show();
    }
}
