/*
 * Exercises the USB camera path under Robolectric: plugging a camera in through the shadow
 * UsbManager, granting the permission the app asks for, waiting on the UsbCameraReceiver
 * singleton's state, and checking preview frames, detach handling, saved photos and videos, size
 * changes and the test screen. The device and the camera screen controller are kept in fields so
 * tearDown can unplug and destroy whatever a test left behind, then reset the static UVCCamera
 * flags, global state and FileManager lists that outlive each test instance. Outcomes with no
 * fixed timing are polled through waitFor, and private fields of views and activities are read by
 * reflection.
 */
package com.drasano.idepstech;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcel;
import android.widget.ListView;
import android.widget.TextView;

import com.drasano.idepstech.broadcast.UsbCameraReceiver;
import com.drasano.idepstech.interfaces.ICameraController;
import com.drasano.idepstech.usb.UsbCameraController;
import com.drasano.idepstech.usb.UsbCameraController1;
import com.drasano.idepstech.usb.UsbCameraManager;
import com.drasano.idepstech.usb.UsbTestActivity;
import com.drasano.idepstech.utils.FileManager;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCCamera;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.UsbDeviceConfig;
import com.torrelin.baselib.listeners.GlobalListener;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** USB camera jobs: attach and preview, watchdog, detach, photo and recording, size change, test screen. */
public class UsbCameraTest extends AppTestBase {
    /**
     * Non-null while a camera is plugged in; set by plugIn or addUsbCamera and cleared by unplug.
     */
    private UsbDevice device;
    /**
     * Set only by openCameraScreen, so tearDown destroys only a camera screen this class built.
     */
    private ActivityController<CameraUsbActivity> cameraController;

    @After
    public void tearDown() throws Exception {
        // Unplugs a camera the test left attached and waits for DETACHED, so the receiver
        // singleton starts the next test from that state.
        if (device != null) {
            shadowOf(usbManager()).removeUsbDevice(device);
            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
            waitForState(UsbCameraReceiver.UsbState.STATE_DETACHED);
        }
        if (cameraController != null) {
            cameraController.destroy();
        }
        // These statics and singletons survive between tests, so the flags go back to an
        // MJPEG-capable, streaming camera and the configs and file lists are emptied.
        UVCCamera.setMjpegSupported(true);
        UVCCamera.setStreaming(true);
        GlobalState.isWifiDeviceConnected = false;
        GlobalState.usbDeviceConfig = null;
        FileManager.getInstance().getPictureList().clear();
        FileManager.getInstance().getVideoList().clear();
    }

    private UsbManager usbManager() {
        return (UsbManager) app.getSystemService(Context.USB_SERVICE);
    }

    private Intent plugIn() {
        Intent attach = plugInUsbCamera();
        // Kept so unplug and tearDown can detach the same device.
        device = attach.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        return attach;
    }

    private void unplug() throws Exception {
        shadowOf(usbManager()).removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Cleared before the wait so tearDown does not detach this device a second time.
        device = null;
        waitForState(UsbCameraReceiver.UsbState.STATE_DETACHED);
    }

    private CameraUsbActivity openCameraScreen() {
        cameraController = Robolectric.buildActivity(CameraUsbActivity.class).setup();
        return cameraController.get();
    }

    private static void waitForState(final UsbCameraReceiver.UsbState state) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UsbCameraReceiver.getInstance().getState() == state;
            }
        });
        idle(0);    // the listeners hear the state
    }

    /** Waits until the preview view holds a frame of that width. */
    private static void waitForFrameWidth(CameraUsbActivity camera, final int width) throws Exception {
        final Object view = camera.findViewById(R.id.wifi_camera_view);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A non-null yPlane is taken as a frame having reached the view, and frameWidth
                // tells which size it came at; both are private fields.
                return ReflectionHelpers.getField(view, "yPlane") != null
                        && (Integer) ReflectionHelpers.getField(view, "frameWidth") == width;
            }
        });
    }

    private static boolean dialogShowing(Object activity, String field) {
        // Reads a private dialog field of the activity; a dialog never created counts as not
        // showing.
        Dialog dialog = ReflectionHelpers.getField(activity, field);
        return dialog != null && dialog.isShowing();
    }

    /** The user allows the camera in the permission dialog the app asked for (none asked: times out). */
    private void grantAskedPermission() throws Exception {
        // The broadcast the app's permission request is expected to wrap; FLAG_NO_CREATE looks up
        // an existing PendingIntent with request code 0 without making one, so the wait ends only
        // once the app has asked.
        final Intent asked = new Intent("com.serenegiant.USB_PERMISSION." + app.getPackageName()).setPackage(app.getPackageName());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PendingIntent.getBroadcast(app, 0, asked, PendingIntent.FLAG_NO_CREATE) != null;
            }
        });
        // Marks the device as permitted, then fires the app's own PendingIntent with the device
        // and the granted flag as fill-in extras. Cancelling it afterwards makes a later call wait
        // for a fresh request rather than find this one again.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        PendingIntent answer = PendingIntent.getBroadcast(app, 0, asked, PendingIntent.FLAG_NO_CREATE);
        answer.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        answer.cancel();
    }

    @Test
    public void attachOpensCameraAndPreviewsMjpegUntilDetach() throws Exception {
        // A one-element array lets the anonymous listener count calls; the listener is static
        // state, so the finally removes it before other tests attach cameras.
        final int[] attachCalls = {0};
        GlobalListener.OnUsbAttachListener attachListener = new GlobalListener.OnUsbAttachListener() {
            @Override
            public void onUsbAttached() {
                attachCalls[0]++;
            }

            @Override
            public void onUsbDetached() {
            }
        };
        GlobalListener.addUsbAttachListener(attachListener);
        try {
            CameraUsbActivity camera = openCameraScreen();
            Intent attach = plugIn();
            // The attach intent must resolve to UsbAttachedActivity through the manifest filter,
            // the way the system routes it.
            assertEquals(UsbAttachedActivity.class.getName(), app.getPackageManager().resolveActivity(attach, 0).activityInfo.name);
            UsbAttachedActivity attached = Robolectric.buildActivity(UsbAttachedActivity.class, attach).setup().get();
            // Building the attach screen must store connect type 1, start LaunchActivity, finish
            // itself and call the attach listener exactly once.
            assertEquals(1, SPHelper.getInstance().getConnectType());
            assertEquals(LaunchActivity.class.getName(), shadowOf(attached).getNextStartedActivity().getComponent().getClassName());
            assertTrue(attached.isFinishing());
            assertEquals(1, attachCalls[0]);

            waitForState(UsbCameraReceiver.UsbState.STATE_PREVIEWING);
            Size size = GlobalState.usbDeviceConfig.getCurSize();
            // With MJPEG support left on by tearDown, the chosen size is type 6 at 640 wide; the
            // YUYV test gets type 4 from the same camera.
            assertEquals(6, size.type);
            assertEquals(640, size.width);
            waitForFrameWidth(camera, 640);
            assertFalse(dialogShowing(camera, "noConnectDialog"));

            unplug();
            // After detaching with no Wi-Fi camera connected, the screen shows its no-connect
            // dialog and stays open; the YUYV test covers the branch where a connected Wi-Fi
            // camera takes over.
            assertTrue(dialogShowing(camera, "noConnectDialog"));
            assertFalse(camera.isFinishing());
        } finally {
            GlobalListener.removeUsbAttachListener(attachListener);
        }
    }

    @Test
    public void usbControllersAskPermissionForANewCameraAndQueueOneFrameAtATime() throws Exception {
        SPHelper.getInstance().setConnectType(GlobalState.TYPE_USB);
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        device = addUsbCamera(false);
        ShadowPausedMessageQueue mainQueue = (ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue());
        for (int i = 0; i < 2; i++) {
            final ICameraController controller = i == 0 ? new UsbCameraController(host.get(), null, null)
                    : new UsbCameraController1(host.get(), null, null);
            // Withdrawing permission at the start of each round makes each controller ask anew
            // instead of reusing the grant from the round before.
            shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
            controller.onActivityResume();
            grantAskedPermission();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return controller.isPreviewing();
                }
            });
            // The main thread takes no frame for a second: one waits for it, the others are dropped.
            int queued = mainQueue.internalGetSize();
            Thread.sleep(1000);
            // The growth is measured rather than the size, so messages already queued before the
            // sleep do not count against the controller.
            assertTrue(mainQueue.internalGetSize() - queued < 3);
            controller.onActivityDestroy();
        }
        host.destroy();
    }

    @Test
    public void yuyvCameraPreviewsAndDetachGoesToConnectedWifiCamera() throws Exception {
        // Without MJPEG the camera must still preview at 640 wide, now with type 4 sizes.
        UVCCamera.setMjpegSupported(false);
        CameraUsbActivity camera = openCameraScreen();
        plugIn();
        waitForState(UsbCameraReceiver.UsbState.STATE_PREVIEWING);
        assertEquals(4, GlobalState.usbDeviceConfig.getCurSize().type);
        waitForFrameWidth(camera, 640);

        // With a Wi-Fi camera marked connected, detaching the USB camera must open
        // CameraWifiActivity and finish this screen instead of showing the no-connect dialog.
        GlobalState.isWifiDeviceConnected = true;
        unplug();
        assertEquals(CameraWifiActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void cameraWithoutFramesIsReopenedAfterFiveSeconds() throws Exception {
        // The camera opens but delivers no frames, so only a config appears and preview does not
        // start.
        UVCCamera.setStreaming(false);
        plugIn();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GlobalState.usbDeviceConfig != null;
            }
        });
        // Kept to show later that a new config, from a fresh open, replaced it.
        UsbDeviceConfig stalled = GlobalState.usbDeviceConfig;
        // Streaming is allowed again, yet 4 s of looper time later the state must still be
        // CONNECTED rather than PREVIEWING.
        UVCCamera.setStreaming(true);
        idle(4000);
        assertEquals(UsbCameraReceiver.UsbState.STATE_CONNECTED, UsbCameraReceiver.getInstance().getState());
        // Each poll advances the looper by 1 s, so the wait crosses the five-second mark within a
        // round or two and ends once the reopened camera previews.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                idle(1000);
                return UsbCameraReceiver.getInstance().getState() == UsbCameraReceiver.UsbState.STATE_PREVIEWING;
            }
        });
        assertNotSame(stalled, GlobalState.usbDeviceConfig);
    }

    @Test
    public void usbPhotoAndRecordingAreSavedToTheGallery() throws Exception {
        final CameraUsbActivity camera = openCameraScreen();
        plugIn();
        waitForState(UsbCameraReceiver.UsbState.STATE_PREVIEWING);

        // Waits for any toast and then checks its text, so a failure toast fails on the assertion
        // rather than by timeout.
        camera.findViewById(R.id.btn_take_picture).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(camera.getString(R.string.txt_take_picture_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, FileManager.getInstance().getPictureList().size());
        String photo = FileManager.getInstance().getPictureList().get(0).getFilePath();
        assertTrue(photo.startsWith(FileManager.getInstance().getPictureDir()));
        // inJustDecodeBounds reads only the image header into outWidth without decoding pixels;
        // the photo must be 640 wide like the preview.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo, options);
        assertEquals(640, options.outWidth);

        // The first click starts recording; a second click right away only shows the too-short
        // toast and recording goes on. The third click, once the record time passes 2, stops it,
        // and one non-empty mp4 must appear in the video directory.
        camera.findViewById(R.id.btn_record).performClick();
        assertTrue(PreviewManager.getInstance().isRecord());
        camera.findViewById(R.id.btn_record).performClick();
        assertEquals(camera.getString(R.string.txt_record_too_less), ShadowToast.getTextOfLatestToast());
        assertTrue(PreviewManager.getInstance().isRecord());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PreviewManager.getInstance().getRecordTime() > 2;
            }
        });
        camera.findViewById(R.id.btn_record).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return FileManager.getInstance().getVideoList().size() == 1;
            }
        });
        File video = new File(FileManager.getInstance().getVideoList().get(0).getFilePath());
        assertEquals(new File(FileManager.getInstance().getVideoDir()), video.getParentFile());
        assertTrue(video.getName().endsWith(".mp4") && video.length() > 0);
    }

    @Test
    public void sizePickedInSettingsRestartsThePreviewAtThatSize() throws Exception {
        SPHelper.getInstance().setConnectType(GlobalState.TYPE_USB);
        CameraUsbActivity camera = openCameraScreen();
        plugIn();
        waitForFrameWidth(camera, 640);

        camera.findViewById(R.id.btn_setting).performClick();
        // The camera screen opens settings for a result; the test builds that settings activity
        // from the same intent, picks 1280x720 at position 1 of the two sizes, and presses back so
        // settings finishes.
        ShadowActivity.IntentForResult toSettings = shadowOf(camera).getNextStartedActivityForResult();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, toSettings.intent).setup().get();
        TextView resolution = settings.findViewById(R.id.tv_resolution);
        assertEquals("640x480", resolution.getText().toString());
        resolution.performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_selector);
        assertEquals(2, list.getCount());
        assertEquals("1280x720", list.getItemAtPosition(1));
        list.performItemClick(null, 1, 1);
        idle(0);
        settings.onBackPressed();
        assertTrue(settings.isFinishing());

        // Robolectric does not pass results between activities by itself, so the code and intent
        // settings left are handed back by hand; the preview must then restart at 1280.
        shadowOf(camera).receiveResult(toSettings.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        waitForFrameWidth(camera, 1280);
        assertEquals(1280, GlobalState.usbDeviceConfig.getCurSize().width);
    }

    @Test
    public void usbTestScreenButtonPicksDeviceOrClosesCamera() throws Exception {
        // Added without permission, so picking this camera has to go through grantAskedPermission.
        device = addUsbCamera(false);
        ActivityController<UsbTestActivity> controller = Robolectric.buildActivity(UsbTestActivity.class).setup();
        UsbTestActivity screen = controller.get();
        // The screen's private manager is read so the test can see whether it holds an open
        // UVCCamera.
        final UsbCameraManager manager = ReflectionHelpers.getField(screen, "usbCameraManager");

        // With no camera open the button shows an AlertDialog listing devices by name; picking
        // item 0 asks for permission, and each poll advances the looper 500 ms until the camera
        // opens.
        screen.findViewById(R.id.camera_button).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        ListView devices = ((android.app.AlertDialog) picker).getListView();
        assertEquals("Cam", devices.getItemAtPosition(0));
        devices.performItemClick(null, 0, 0);
        grantAskedPermission();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                idle(500);
                return manager.getUVCCamera() != null;
            }
        });

        // With a camera open the same button shows no new dialog, the picker stays the latest one,
        // and the camera must close.
        screen.findViewById(R.id.camera_button).performClick();
        assertEquals(picker, ShadowDialog.getLatestDialog());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return manager.getUVCCamera() == null;
            }
        });
        controller.destroy();
    }

    @Test
    public void usbConfigSortsDropsRepeatsAndYuvAndPicksFirstFittingSize() {
        // Widths come back sorted ascending with the repeated 1280x720 dropped, and the type 4
        // 640x480 is left out while type 6 sizes exist. The first size is 1280 here but 320 when
        // the choice is 320 or 1920, so 1280x720 passes a limit that 1920x1080 does not.
        UsbDeviceConfig mixed = new UsbDeviceConfig(sizes(6, 1920, 1080, 6, 1280, 720, 4, 640, 480, 6, 320, 240, 6, 1280, 720));
        assertEquals("[320, 1280, 1920]", widths(mixed.getSupportSizes()));
        assertEquals(1280, mixed.getFirstSize().width);

        // With a type 4 and a type 6 entry both at 640x480, a single 640 remains.
        UsbDeviceConfig sameSizeYuvFirst = new UsbDeviceConfig(sizes(4, 640, 480, 6, 640, 480, 6, 1280, 720));
        assertEquals("[640, 1280]", widths(sameSizeYuvFirst.getSupportSizes()));

        // With only type 4 sizes they are kept, not dropped.
        UsbDeviceConfig yuvOnly = new UsbDeviceConfig(sizes(4, 1920, 1080, 4, 320, 240));
        assertEquals("[320, 1920]", widths(yuvOnly.getSupportSizes()));
        assertEquals(320, yuvOnly.getFirstSize().width);

        // An empty list has no first size, so getFirstSize gives null.
        assertNull(new UsbDeviceConfig(new ArrayList<Size>()).getFirstSize());
    }

    /** Sizes from (type, width, height) triples, made the way they cross a process (Parcel). */
    private static List<Size> sizes(int... values) {
        // Reads three ints per size in type, width, height order, so the argument count must be a
        // multiple of three. setDataPosition(0) rewinds the parcel before reading, and recycle
        // returns it to the pool.
        List<Size> list = new ArrayList<>();
        for (int i = 0; i < values.length; i += 3) {
            Parcel parcel = Parcel.obtain();
            parcel.writeInt(values[i]);
            parcel.writeInt(values[i + 1]);
            parcel.writeInt(values[i + 2]);
            parcel.setDataPosition(0);
            list.add(Size.CREATOR.createFromParcel(parcel));
            parcel.recycle();
        }
        return list;
    }

    private static String widths(List<Size> sizes) {
        List<Integer> widths = new ArrayList<>();
        for (Size size : sizes) {
            widths.add(size.width);
        }
        // Gives text such as [320, 1280, 1920] for the comparisons above.
        return Arrays.toString(widths.toArray());
    }
}
