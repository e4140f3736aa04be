/*
 * Runs the Wi-Fi camera flows against a WifiCameraServer started on a free port before each test,
 * with the app pointed at it through the device.host property and the connect type set to 0. A
 * test joins the camera's network with joinWifi, opens CameraWifiActivity or SettingActivity into
 * the screen field, and drives buttons, touches and events pushed from the server, waiting through
 * waitFor on Callables built by the helpers at the end. stopCamera tears down the screen, the
 * socket client singleton, the server, the system properties and the global state after each test.
 * The last few tests call the parsers, muxers, RecordManager, WifiDeviceConfig and
 * MagicTouchListener directly.
 */
package com.drasano.idepstech;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.wifi.BitmapToMp4Muxer;
import com.drasano.idepstech.wifi.IRecorder;
import com.drasano.idepstech.wifi.RecordManager;
import com.drasano.idepstech.wifi.YuvToMp4Muxer;
import com.drasano.idepstech.wifi.socket.SocketClient;
import com.drasano.udp.UdpReceiveParser1;
import com.drasano.udp.UdpReceiveParser2;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.WifiDeviceConfig;
import com.torrelin.baselib.listeners.MagicTouchListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import stubs.server.BackendServer;
import stubs.server.WifiCameraServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The Wi-Fi camera jobs (connect, preview, photo, record, controls, notifications, Wi-Fi settings)
 * against the camera stand-in, and the rules under them.
 */
public class WifiCameraTest extends AppTestBase {
    private WifiCameraServer camera;
    /**
     * The one screen a test has open; find reads views from it and stopCamera destroys it.
     */
    private ActivityController<? extends BaseActivity> screen;

    @Before
    public void startCamera() throws IOException {
        camera = new WifiCameraServer();
        camera.start(0, SocketClient.PORT);
        System.setProperty("device.host", camera.getHost());
        SPHelper.getInstance().setConnectType(0);
    }

    @After
    public void stopCamera() {
        if (screen != null) {
            // Pausing and stopping before destroy takes the activity through its normal lifecycle,
            // so its own teardown runs before the socket is shut down.
            screen.pause().stop().destroy();
        }
        // The socket client is a singleton, so it is shut down here rather than carried into the
        // next test.
        SocketClient.getInstance().shutdown();
        camera.stop();
        System.clearProperty("device.host");
        System.clearProperty("server.url");
        GlobalState.isWifiDeviceConnected = false;
        GlobalState.wifiDeviceConfig = null;
    }

    @Test
    public void connectTellsScreenAndOpensSocketDisconnectClears() throws Exception {
        // Before any network is joined the camera screen shows its no-connect dialog; joining the
        // camera's gateway must connect, open exactly one socket to the server and hide that
        // dialog.
        screen = Robolectric.buildActivity(CameraWifiActivity.class).setup();
        final Dialog noConnect = ShadowDialog.getLatestDialog();
        assertTrue(noConnect.isShowing());
        joinWifi("192.168.52.1");
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return GlobalState.isWifiDeviceConnected && camera.getClientCount() == 1 && !noConnect.isShowing(); }
        });
        // The device name is the one the server reports in its device info.
        assertEquals("WIFI-CAM", GlobalState.wifiDeviceConfig.deviceName);

        // Leaving Wi-Fi must close the socket, show the dialog again and clear both the connected
        // flag and the device config.
        joinWifi(null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return camera.getClientCount() == 0 && noConnect.isShowing(); }
        });
        assertFalse(GlobalState.isWifiDeviceConnected);
        assertNull(GlobalState.wifiDeviceConfig);

        // Joining again with the server stopped must end in the cannot-get-device-info toast and
        // no connection.
        camera.stop();      // a camera that does not answer
        joinWifi("192.168.52.1");
        waitFor(toastIs(R.string.txt_cant_get_device_info));
        assertFalse(GlobalState.isWifiDeviceConnected);
    }

    @Test
    public void previewDrawsStreamAndNoImageIsReported() throws Exception {
        // Started for this test only and reached through server.url; the finally stops it even
        // when a wait fails.
        final BackendServer backEnd = new BackendServer();
        backEnd.start(0);
        System.setProperty("server.url", backEnd.getUrl());
        try {
            camera.setResolutions();    // a camera with no picture to give
            openCamera();
            final Dialog noImage = ShadowDialog.getLatestDialog();
            // With no resolutions the camera screen shows the no-image dialog, and a report
            // carrying error code 1002 must reach the back end. The loading spinner then shows,
            // and once a 640x480 frame is drawn the dialog must be hidden.
            assertEquals(app.getString(R.string.txt_wifi_no_image_title), text(noImage.findViewById(R.id.tv_title)));
            assertTrue(noImage.isShowing());
            waitFor(new Callable<Boolean>() {
                public Boolean call() { return backEnd.getReports().size() > 0 && backEnd.getReports().get(0).data.contains("\"error_code\":1002"); }
            });
            waitFor(visibilityIs(find(R.id.img_loading), View.VISIBLE));
            waitForFrame(640);
            assertEquals(480, (int) ReflectionHelpers.getField(find(R.id.wifi_camera_view), "frameHeight"));
            assertFalse(noImage.isShowing());
        } finally {
            backEnd.stop();
        }
    }

    @Test
    public void udpParsersGiveEachImageOnce() {
        // Parser 1 records positive lengths and parser 2 negative ones, so one list shows which
        // parser delivered and in what order. Ids 1 and 2 make the two frames distinct, and the
        // interleaved 5, -5, 5, -5 shows each five-byte image given exactly once, none repeated or
        // skipped.
        final List<Integer> images = new ArrayList<>();
        UdpReceiveParser1.getInstance().setParseResultListener(new UdpReceiveParser1.onParseResultListener() {
            public void onJpegData(byte[] data, short type) { images.add(data.length); }
            public void onNormal() { }
            public void onLowPower() { }
        });
        UdpReceiveParser2.getInstance().setParseResultListener(new UdpReceiveParser2.onParseResultListener() {
            public void onJpegData(byte[] data, short type) { images.add(-data.length); }
            public void onNormal() { }
            public void onLowPower() { }
        });
        for (byte id = 1; id <= 2; id++) {      // two one-packet frames, each ending with its image
            UdpReceiveParser1.getInstance().parse(new byte[]{id, 1, 1, 0, -1, -40, 7, -1, -39});
            UdpReceiveParser2.getInstance().parse(new byte[]{0, id, 0, 5, 1, 1, 0, 0, -1, -40, 7, -1, -39});
        }
        assertEquals(Arrays.asList(5, -5, 5, -5), images);
    }

    @Test
    public void photoButtonAndPhotoKeySaveFrameAtDeviceSize() throws Exception {
        openCamera();
        waitForFrame(640);
        final File dir = new File(FileManager.getInstance().getPictureDir());
        find(R.id.btn_take_picture).performClick();
        find(R.id.btn_take_picture).performClick();     // ignored while the first one is pending
        waitFor(toastIs(R.string.txt_take_picture_success));
        // Two clicks leave one 640x480 file, the device size, and the picture list's first entry
        // points at it.
        File photo = dir.listFiles()[0];
        assertEquals(1, dir.listFiles().length);
        assertEquals(640, ImageIO.read(photo).getWidth());
        assertEquals(480, ImageIO.read(photo).getHeight());
        assertEquals(photo.getPath(), FileManager.getInstance().getPictureList().get(0).getFilePath());

        // The count is taken so the wait needs a new toast, since its text matches the earlier
        // success toast. The PHOTO key must save a second file, and list entry 0 is then no longer
        // the first photo, so the newest comes first.
        final int toasts = ShadowToast.shownToastCount();
        camera.push("PHOTO");   // within the same second: a file and an entry of its own
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return dir.listFiles().length == 2 && ShadowToast.shownToastCount() > toasts; }
        });
        assertEquals(2, FileManager.getInstance().getPictureList().size());
        assertFalse(photo.getPath().equals(FileManager.getInstance().getPictureList().get(0).getFilePath()));
    }

    @Test
    public void photoThatCannotBeSavedLetsTheNextOneThrough() throws Exception {
        openCamera();
        waitForFrame(640);
        File dir = new File(FileManager.getInstance().getPictureDir());
        // Replacing the picture directory with a plain file makes the save fail; the button's
        // alpha returning to 1 shows the failed photo is no longer pending.
        assertTrue(dir.delete() && dir.createNewFile());    // no folder to save into
        final View button = find(R.id.btn_take_picture);
        button.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return button.getAlpha() == 1f; }
        });
        // With the directory back, the next click must succeed, so a failed save does not leave
        // the button blocked.
        assertTrue(dir.delete() && dir.mkdir());
        button.performClick();
        waitFor(toastIs(R.string.txt_take_picture_success));
    }

    @Test
    public void recordingKeepsThreeSecondsAndStopsOnLowMemory() throws Exception {
        openCamera();
        waitForFrame(640);
        View button = find(R.id.btn_record);
        // The record time shows 00:00:00; stopping at once only gives the too-short toast and
        // recording continues. Stopping at 00:00:03 must add one video, found at list index 0 in
        // the video directory as a non-empty mp4.
        button.performClick();
        waitFor(recordTimeIs("00:00:00"));
        button.performClick();
        assertEquals(app.getString(R.string.txt_record_too_less), ShadowToast.getTextOfLatestToast());
        waitFor(recordTimeIs("00:00:03"));
        int videos = FileManager.getInstance().getVideoList().size();
        button.performClick();
        waitFor(videoCountIs(videos + 1));
        File video = new File(FileManager.getInstance().getVideoList().get(0).getFilePath());
        assertEquals(FileManager.getInstance().getVideoDir(), video.getParent());
        assertTrue(video.getName().endsWith(".mp4") && video.length() > 0);

        // A second recording reaches 00:00:02 before external storage is pointed at a plain file.
        // The toast must read the failure text directly followed by the full-memory text, and that
        // recording still counts as a second video; finally restores the storage root.
        button.performClick();
        waitFor(recordTimeIs("00:00:02"));
        File storage = Environment.getExternalStorageDirectory();
        File full = new File(storage, "full");
        assertTrue(full.createNewFile());
        ShadowEnvironment.setExternalStorageDirectory(full.toPath());   // no space left
        try {
            waitFor(toastIs(R.string.txt_record_video_failed, R.string.txt_full_memory));
            waitFor(videoCountIs(videos + 2));
        } finally {
            ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        }
    }

    @Test
    public void muxersRecordOddSizesAndTwiceOnOneInstance() throws Exception {
        // The Y plane is 640x480 with its first 640-byte row left at 0 and the rest 235, and each
        // chroma plane is a quarter of that at 320x240. The bitmap matches with a first row of 0
        // and the rest white. Each muxer runs twice on the same instance, into a file named by
        // round and class so runs do not overwrite each other.
        byte[] y = new byte[640 * 480];
        byte[] uv = new byte[320 * 240];
        int[] pixels = new int[640 * 480];
        Arrays.fill(y, 640, y.length, (byte) 235);      // the first row dark, the rest white
        Arrays.fill(pixels, 640, pixels.length, Color.WHITE);
        Bitmap bitmap = Bitmap.createBitmap(pixels, 640, 480, Bitmap.Config.ARGB_8888);
        IRecorder[] muxers = {new YuvToMp4Muxer(), new BitmapToMp4Muxer()};
        for (int i = 0; i < 2; i++) {
            for (IRecorder muxer : muxers) {
                final File file = new File(app.getCacheDir(), i + muxer.getClass().getSimpleName() + ".mp4");
                muxer.startRecord(file.getPath(), 641, 481, null);     // encoded at 640x480
                muxer.addYuvData(y, uv, uv, 640, 480);
                muxer.addBitmap(bitmap);
                // Waits until more than one 640-byte row of data has reached the file before
                // ending the recording.
                waitFor(new Callable<Boolean>() {
                    public Boolean call() { return file.length() > 640; }
                });
                muxer.endRecord();
                assertEquals((byte) 235, Files.readAllBytes(file.toPath())[640]);     // the second row, unscaled
            }
        }
    }

    @Test
    public void controlsRotateZoomExposeGuideSwitchAndHide() throws Exception {
        camera.setDeviceName("DUAL-CAM");
        openCamera();
        waitForFrame(640);
        View view = find(R.id.wifi_camera_view);
        // Each click turns the view by 90 degrees, wrapping from 270 back to 0.
        for (int degrees : new int[]{90, 180, 270, 0}) {
            find(R.id.btn_rotate).performClick();
            assertEquals(degrees, (int) ReflectionHelpers.getField(view, "rotate"));
        }
        // Fingers start 50 apart at x 100 and 150 and move to 100 apart; that spread gives a scale
        // of 1.2, and a ZOOM_IN key from the camera then takes it to 1.6.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 150));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 200));     // spread to twice the distance
        assertEquals(1.2f, (float) ReflectionHelpers.getField(view, "scale"), 0.001f);
        camera.push("ZOOM_IN");
        waitFor(scaleIs(view, 1.6f));
        // One more click leaves rotation at 90. The rebuilt screen's new view must start at 90 and
        // 1.6, and three clicks then bring rotation back to 0.
        find(R.id.btn_rotate).performClick();
        screen.pause().stop().destroy();    // leave and reopen: the new view keeps rotation and zoom
        screen = Robolectric.buildActivity(CameraWifiActivity.class).setup();
        waitForFrame(640);
        view = find(R.id.wifi_camera_view);
        assertEquals(90, (int) ReflectionHelpers.getField(view, "rotate"));
        assertEquals(1.6f, (float) ReflectionHelpers.getField(view, "scale"), 0.001f);
        for (int i = 0; i < 3; i++) {
            find(R.id.btn_rotate).performClick();
        }
        // Two ZOOM_OUT keys from 1.6 would go below 1 if each undid the 0.4 ZOOM_IN added; the
        // scale must stop at exactly 1.
        camera.push("ZOOM_OUT");
        camera.push("ZOOM_OUT");
        waitFor(scaleIs(view, 1f));     // not below the whole frame

        // Add, add, reduce and restore must give exposures 1, 2, 1 and 0, on the camera and in the
        // app's device config alike.
        int[] buttons = {R.id.btn_exposure_add, R.id.btn_exposure_add, R.id.btn_exposure_reduce, R.id.btn_exposure_restore};
        int[] exposures = {1, 2, 1, 0};
        for (int i = 0; i < buttons.length; i++) {
            find(buttons[i]).performClick();
            final int exposure = exposures[i];
            waitFor(new Callable<Boolean>() {
                public Boolean call() { return camera.getExposure() == exposure && GlobalState.wifiDeviceConfig.exposure == exposure; }
            });
        }
        // The focus button toggles the guide line between visible and gone.
        find(R.id.btn_focus).performClick();
        assertEquals(View.VISIBLE, find(R.id.img_bench_line).getVisibility());
        find(R.id.btn_focus).performClick();
        assertEquals(View.GONE, find(R.id.img_bench_line).getVisibility());

        // With the camera named DUAL-CAM the switch button is visible; switching must bring 1280
        // wide frames and set the camera's resolution to 1280x720.
        View switchCamera = find(R.id.btn_switch_camera);
        assertEquals(View.VISIBLE, switchCamera.getVisibility());
        switchCamera.performClick();
        waitForFrame(1280);
        assertEquals("1280x720", camera.getResolution());

        // A down and up at the same spot is a tap; the first hides the controls, return and switch
        // buttons with GONE, the second shows them again.
        for (int visibility : new int[]{View.GONE, View.VISIBLE}) {     // a tap hides, the next shows
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100));
            assertEquals(visibility, find(R.id.layout_ctrl).getVisibility());
            assertEquals(visibility, find(R.id.btn_return).getVisibility());
            assertEquals(visibility, switchCamera.getVisibility());
        }
    }

    @Test
    public void deviceNotificationsReachTheCameraScreen() throws Exception {
        openCamera();
        waitForFrame(640);
        // LOW_POWER shows the low-power dialog; HEARTBEAT_LOW shows the low-power icon and a plain
        // HEARTBEAT hides it.
        camera.push("LOW_POWER");
        waitFor(dialogSays(R.string.txt_low_power_warring));
        camera.push("HEARTBEAT_LOW");
        waitFor(visibilityIs(find(R.id.img_low_power), View.VISIBLE));
        camera.push("HEARTBEAT");
        waitFor(visibilityIs(find(R.id.img_low_power), View.GONE));

        // A RECORD key starts recording from the camera side. After the resolutions change to
        // 1280x720, a RESOLUTION event must hide the record time with INVISIBLE and set the
        // config's current resolution to 1280x720.
        camera.push("RECORD");
        waitFor(recordTimeIs("00:00:00"));
        camera.setResolutions("1280x720");
        camera.push("RESOLUTION");      // recording stops and the device info is read again
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return find(R.id.tv_record_time).getVisibility() == View.INVISIBLE && "1280x720".equals(GlobalState.wifiDeviceConfig.curWifiResolution); }
        });
        // DETACHED must set the detached flag and clear the view's frame; the next HEARTBEAT
        // brings 1280 wide frames back and clears the flag.
        camera.push("DETACHED");
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return GlobalState.wifiDeviceConfig.isDeviceDetached && ReflectionHelpers.getField(find(R.id.wifi_camera_view), "yPlane") == null; }
        });
        camera.push("HEARTBEAT");
        waitForFrame(1280);
        assertFalse(GlobalState.wifiDeviceConfig.isDeviceDetached);
    }

    @Test
    public void settingsWifiRowsReachTheCamera() throws Exception {
        // Settings open while connected but with no camera screen. The resolution row shows
        // 640x480 and the channel row is visible; switching channel must end in the success dialog
        // with the camera on channel 11.
        connect();
        screen = Robolectric.buildActivity(SettingActivity.class).setup();
        assertEquals("640x480", text(find(R.id.tv_resolution)));
        assertEquals(View.VISIBLE, find(R.id.view_channel_switch).getVisibility());
        find(R.id.tv_switch_channel).performClick();
        waitFor(dialogSays(R.string.txt_setting_channel_success));
        assertEquals(11, camera.getChannel());

        // Position 1 of the resolution list must reach both the camera and the config as 1280x720.
        find(R.id.tv_resolution).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_selector)).performItemClick(null, 1, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return "1280x720".equals(camera.getResolution()) && "1280x720".equals(GlobalState.wifiDeviceConfig.curWifiResolution); }
        });

        // The Wi-Fi row swaps in the change form. The name abc, then the password 123, are each
        // rejected with their own dialog, checked right after the click with no wait. CAMERA-2
        // with 87654321 is accepted, reaches the camera, shows the success toast and returns to
        // the main table.
        find(R.id.tv_wifi_connect).performClick();
        assertEquals(View.VISIBLE, find(R.id.table_change_wifi).getVisibility());
        EditText name = find(R.id.edit_set_wifi_name);
        EditText password = find(R.id.edit_set_wifi_password);
        name.setText("abc");
        find(R.id.btn_reset).performClick();
        assertTrue(dialogSays(R.string.txt_wifi_name_error).call());
        name.setText("CAMERA-2");
        password.setText("123");
        find(R.id.btn_reset).performClick();
        assertTrue(dialogSays(R.string.txt_wifi_password_format_error).call());
        password.setText("87654321");
        find(R.id.btn_reset).performClick();
        waitFor(toastIs(R.string.txt_password_change_success));
        assertEquals("CAMERA-2 87654321", camera.getSsid() + " " + camera.getPassword());
        assertEquals(View.VISIBLE, find(R.id.table_main).getVisibility());
    }

    @Test
    public void recordSizeAndResolutionSwitchRules() {
        // getSupportSize keeps 640x480 and scales 2560x1440 down by a quarter to 1920x1080. For
        // 104x5000 nothing fits: with no device config it returns null, and with a listed set it
        // picks 1280x720.
        RecordManager manager = new RecordManager();
        assertArrayEquals(new int[]{640, 480}, recordSize(manager, 640, 480));
        assertArrayEquals(new int[]{1920, 1080}, recordSize(manager, 2560, 1440));   // scaled down to fit
        assertNull(recordSize(manager, 104, 5000));     // nothing scaled fits, no list to pick from
        WifiDeviceConfig config = new WifiDeviceConfig();
        config.wifiSupportResolutionList = Arrays.asList("640x480", "2560x1440", "1280x720");
        // The global config set here is cleared by stopCamera after the test.
        GlobalState.wifiDeviceConfig = config;
        assertArrayEquals(new int[]{1280, 720}, recordSize(manager, 104, 5000));   // the widest listed that fits

        // auto carries no size, so the width stays 1280 from the call before, while AxB must leave
        // the height at 0. With AxB current and absent from the list, switchCamera returns false.
        config.setCurWifiResolution("1280x720");
        config.setCurWifiResolution("auto");        // no size in it: the last one stays
        assertEquals(1280, config.wifiResolutionWidth);
        config.setCurWifiResolution("AxB");
        assertEquals(0, config.wifiResolutionHeight);
        assertFalse(config.switchCamera());         // current one not listed
        // 1280x720 is the last of the three listed, so switching wraps to 640x480 at index 0 with
        // height 480.
        config.setCurWifiResolution("1280x720");
        assertTrue(config.switchCamera());          // the last wraps to the first
        assertEquals("640x480 0 480", config.curWifiResolution + " " + config.curWifiResolutionIndex + " " + config.wifiResolutionHeight);
    }

    @Test
    public void touchClickAndPinchRules() throws Exception {
        final List<String> events = new ArrayList<>();
        // Events are recorded as text so the whole sequence is checked in one comparison at the
        // end.
        MagicTouchListener touch = new MagicTouchListener(new MagicTouchListener.OnEventListener() {
            public void onTouchScale(int scalePercent) {
                events.add("scale " + scalePercent);
            }

            public void onSingleClicked() {
                events.add("click");
            }
        });
        // A quick down and up is a click; the same touch held 650 ms is not.
        touch.onTouch(null, touch(MotionEvent.ACTION_DOWN, 100));
        touch.onTouch(null, touch(MotionEvent.ACTION_UP, 100));
        touch.onTouch(null, touch(MotionEvent.ACTION_DOWN, 100));
        Thread.sleep(650);      // held too long for a click
        touch.onTouch(null, touch(MotionEvent.ACTION_UP, 100));
        // The pinch starts with fingers 100 apart and moves to 600, then 50, then 10 apart; the
        // expected events are scale 100, then scale -50, and nothing for the last move. Lifting
        // both fingers afterwards must not give a click.
        touch.onTouch(null, touch(MotionEvent.ACTION_DOWN, 100));
        touch.onTouch(null, touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 200));
        touch.onTouch(null, touch(MotionEvent.ACTION_MOVE, 100, 700));     // spread five times
        touch.onTouch(null, touch(MotionEvent.ACTION_MOVE, 100, 150));     // pinched to half
        touch.onTouch(null, touch(MotionEvent.ACTION_MOVE, 100, 110));     // fingers together: ignored
        touch.onTouch(null, touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 110));
        touch.onTouch(null, touch(MotionEvent.ACTION_UP, 100));             // a pinch is no click

        assertEquals(Arrays.asList("click", "scale 100", "scale -50"), events);
    }

    /**
     * Joins the camera's gateway and waits until the app reports the device connected, without
     * opening any screen.
     */
    private void connect() throws Exception {
        joinWifi("192.168.52.1");
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return GlobalState.isWifiDeviceConnected; }
        });
    }

    /**
     * Puts the controller in screen so find and stopCamera work on this activity.
     */
    private void openCamera() throws Exception {
        connect();
        screen = Robolectric.buildActivity(CameraWifiActivity.class).setup();
    }

    /** Waits for the spinner to go and the preview to hold a frame of that width. */
    private void waitForFrame(final int width) throws Exception {
        // The views are looked up on each poll, so the check follows the screen when a test
        // rebuilds it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View view = find(R.id.wifi_camera_view);
                return find(R.id.img_loading).getVisibility() == View.GONE && ReflectionHelpers.getField(view, "yPlane") != null
                        && (int) ReflectionHelpers.getField(view, "frameWidth") == width;
            }
        });
    }

    /**
     * Calls the private getSupportSize with the given width and height and a third argument of 0.
     */
    private static int[] recordSize(RecordManager manager, int width, int height) {
        return ReflectionHelpers.callInstanceMethod(manager, "getSupportSize", ClassParameter.from(int.class, width),
                ClassParameter.from(int.class, height), ClassParameter.from(int.class, 0));
    }

    /**
     * Requires both the text and a visible view, so a hidden leftover time does not pass.
     */
    private Callable<Boolean> recordTimeIs(final String time) {
        return new Callable<Boolean>() {
            public Boolean call() { return time.equals(text(find(R.id.tv_record_time))) && find(R.id.tv_record_time).getVisibility() == View.VISIBLE; }
        };
    }

    private static Callable<Boolean> videoCountIs(final int count) {
        return new Callable<Boolean>() {
            public Boolean call() { return FileManager.getInstance().getVideoList().size() == count; }
        };
    }

    private static Callable<Boolean> visibilityIs(final View view, final int visibility) {
        return new Callable<Boolean>() {
            public Boolean call() { return view.getVisibility() == visibility; }
        };
    }

    /** The latest toast reads these strings, joined. */
    private Callable<Boolean> toastIs(final int... textIds) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Strings are appended with nothing between them, so toastIs(a, b) matches only a
                // directly followed by b.
                StringBuilder text = new StringBuilder();
                for (int id : textIds) {
                    text.append(app.getString(id));
                }
                return text.toString().equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    /** The latest dialog shows this text. */
    private Callable<Boolean> dialogSays(final int textId) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // No dialog yet counts as false, so the poll keeps waiting.
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && app.getString(textId).equals(text(dialog.findViewById(R.id.tv_content)));
            }
        };
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T find(int id) {
        // The cast is unchecked; a view of another type fails with ClassCastException where the
        // caller assigns the result.
        return (T) screen.get().findViewById(id);
    }

    private static String text(View view) {
        // Fails with ClassCastException for a view that is not a TextView.
        return ((TextView) view).getText().toString();
    }

    /** A touch of fingers side by side at these x positions. */
    private static MotionEvent touch(int action, float... xs) {
        // Pointer i gets id i, the given x and y 100. Down and event times are 0, and the trailing
        // arguments set meta state, button state, precision 1, device, edge flags, source and
        // flags; a pointer action's index comes shifted into the action by the caller.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
