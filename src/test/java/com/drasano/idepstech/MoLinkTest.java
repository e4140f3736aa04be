/*
 * Exercises the MoLink Wi-Fi camera path: joining the camera's network, parsing the device's list
 * of supported sizes, previewing, handling hardware keys, the settings screen, and mapping frame
 * sizes to the sizes shown to the user. The device side is NativeLibs, which the tests steer
 * through setDualCamera and pressKey. Work runs on MoLinkController's EXECUTER pool and other
 * threads, so results are polled with waitFor rather than asserted at once. Shared state
 * (GlobalState fields, the PreviewManager singleton, NativeLibs' camera mode, resolution and
 * queued keys, and a system property) is reset before and after each test.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.wifi.MoLinkController;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.MoLinkWifiDeviceConfig;
import com.wifiview.nativelibs.NativeLibs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** MoLink camera (gateway 192.168.10.123), simulated in-process by the NativeLibs stand-in. */
public class MoLinkTest extends AppTestBase {
    /**
     * Kept so restore can pause, stop and destroy the screen before the pool is drained; it stays
     * null in tests that build no activity.
     */
    private ActivityController<?> screen;

    @Before
    public void freshState() {
        // Set here and cleared at the end of restore, so the value is only in effect for one test.
        System.setProperty("device.host", "127.0.0.1:1");
        // Drops any PreviewManager singleton left by an earlier test.
        ReflectionHelpers.setStaticField(PreviewManager.class, "instance", null);
    }

    @After
    public void restore() throws Exception {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        GlobalState.isWifiDeviceConnected = false;
        GlobalState.isMoLinkDevice = false;
        GlobalState.moLinkWifiDeviceConfig = null;
        // the key loop and commands end on the SDK pool
        final ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(MoLinkController.class, "EXECUTER");
        // Blocks until the pool has no active task and an empty queue, so no task is still running
        // while the values below are reset.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
            }
        });
        // Cleared a second time after the pool is idle, because the last tasks may have used the
        // manager after it was first cleared.
        ReflectionHelpers.setStaticField(PreviewManager.class, "instance", null);
        NativeLibs.setDualCamera(false);
        // Puts the device resolution back to the values passed here, so every test starts from the
        // same size.
        NativeLibs.nativeCmdSetResolution(null, 640, 480, 30);
        // Reads keys until 0 comes back, which discards key presses no test consumed; the empty
        // loop body is deliberate.
        while (NativeLibs.nativeCmdGetRemoteKey(null) != 0) {
        }
        System.clearProperty("device.host");
    }

    @Test
    public void dualCameraConnectsPreviewsAndAnswersKeysAndSwitch() throws Exception {
        // Set before joining, so the device reports the dual-camera size list when the connection
        // is made.
        NativeLibs.setDualCamera(true);
        joinMoLinkWifi();
        assertTrue(SPHelper.getInstance().isLastMoLinkDevice());
        final MoLinkWifiDeviceConfig config = GlobalState.moLinkWifiDeviceConfig;
        // The size list arrives on another thread after the join, and resolutions stays null until
        // then.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return config.resolutions != null;
            }
        });
        assertEquals(Arrays.asList("1280*720", "1280*712", "1280*480"), config.resolutions);

        screen = Robolectric.buildActivity(CameraWifiActivity.class, new Intent(app, CameraWifiActivity.class)).setup();
        final CameraWifiActivity activity = (CameraWifiActivity) screen.get();
        final Object view = activity.findViewById(R.id.wifi_camera_view);
        assertTrue(activity.findViewById(R.id.btn_switch_camera).isShown());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for both a decoded Y plane in the view and a stream width of 1920. Frames
                // are 1280 wide, but the shown size for 1280*720 is 1920*1080, which is why
                // streamWidth reaches 1920 and streamHeight is checked for 1080.
                return ReflectionHelpers.getField(view, "yPlane") != null && config.streamWidth == 1920;
            }
        });
        assertEquals(1080, config.streamHeight);
        assertEquals(1280, (int) ReflectionHelpers.getField(view, "frameWidth"));

        // key 1: photo at the shown size
        int shown = ShadowToast.shownToastCount();
        NativeLibs.pressKey(1);
        // The toast count is read before the key press, so an earlier toast cannot end this wait.
        waitForToast(shown);
        assertEquals(app.getString(R.string.txt_take_picture_success), ShadowToast.getTextOfLatestToast());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds fills only outWidth and outHeight without decoding pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(newest(FileManager.getInstance().getPictureDir()).getPath(), bounds);
        // The saved photo takes the shown size of 1920x1080, not the 1280-wide frame.
        assertEquals(1920, bounds.outWidth);
        assertEquals(1080, bounds.outHeight);

        // key 2: record at the shown size, stopped by key 2 after the 3 s minimum
        NativeLibs.pressKey(2);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Recording starts off the test thread; this wait makes sure the recorder exists
                // and is running before its private size is read.
                return PreviewManager.getInstance().getRecordTime() > 2;
            }
        });
        Object recorder = ReflectionHelpers.getField(PreviewManager.getInstance(), "recordManager");
        // The recorder's size is the shown size, in the same way as the photo.
        assertArrayEquals(new int[]{1920, 1080}, (int[]) ReflectionHelpers.getField(recorder, "recordSize"));
        NativeLibs.pressKey(2);
        final String videoDir = FileManager.getInstance().getVideoDir();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for recording to stop and for the newest video to be non-empty, because
                // the file can exist before its data is written.
                return !PreviewManager.getInstance().isRecord() && newest(videoDir) != null
                        && newest(videoDir).length() > 0;
            }
        });

        // key 4 zooms in, key 3 back out
        NativeLibs.pressKey(4);
        waitFor(scaleIs(view, 1.4f));
        NativeLibs.pressKey(3);
        // The zoom key is handled on the key loop, so the scale is polled instead of asserted
        // after the press.
        waitFor(scaleIs(view, 1f));

        // the switch button steps to the next size
        activity.findViewById(R.id.btn_switch_camera).performClick();
        // The switch moves from 1280*720 to the next listed size, 1280*712, whose shown size is
        // 1920*1078; a stream height of 1078 proves the step.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return config.streamHeight == 1078;
            }
        });
    }

    @Test
    public void settingsScreenSendsEachChange() throws Exception {
        // The config is built by hand with no Wi-Fi join, and its 1280x720 stream size feeds the
        // label checked below.
        GlobalState.moLinkWifiDeviceConfig = new MoLinkWifiDeviceConfig();
        GlobalState.moLinkWifiDeviceConfig.streamWidth = 1280;
        GlobalState.moLinkWifiDeviceConfig.streamHeight = 720;
        screen = Robolectric.buildActivity(MoLinkSettingActivity.class, new Intent(app, MoLinkSettingActivity.class)).setup();
        final MoLinkSettingActivity activity = (MoLinkSettingActivity) screen.get();
        final TextView label = activity.findViewById(R.id.tv_current_resolution);
        assertEquals("1280*720", label.getText().toString());
        // The settings screen loads the size list on another thread, and the picker needs it
        // before opening.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GlobalState.moLinkWifiDeviceConfig.resolutions != null;
            }
        });

        label.performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_selector);
        // Position 1 is checked, matching the current 1280*720; clicking position 3 selects
        // 1920*1080, as the label then shows.
        assertEquals(1, list.getCheckedItemPosition());
        list.performItemClick(null, 3, 3);
        idle(0);
        assertEquals("1920*1080", label.getText().toString());
        String ok = app.getString(R.string.str_set_setok);
        // Each click helper call returns the text of the toast that the button raised.
        assertEquals(ok, click(activity, R.id.btn_set_resolution));

        // With the name field left empty, the button gives the namenull message instead of
        // success.
        assertEquals(app.getString(R.string.str_set_namenull), click(activity, R.id.btn_Change_Name));
        ((EditText) activity.findViewById(R.id.edt_Change_Name)).setText("Inspector");
        assertEquals(ok, click(activity, R.id.btn_Change_Name));
        ((EditText) activity.findViewById(R.id.edt_Change_Password)).setText("1234567");
        // Seven characters are refused and eight accepted, so eight is the shortest password that
        // passes.
        assertEquals(app.getString(R.string.str_set_lessthaneight), click(activity, R.id.btn_Change_Password));
        ((EditText) activity.findViewById(R.id.edt_Change_Password)).setText("12345678");
        assertEquals(ok, click(activity, R.id.btn_Change_Password));
        assertEquals(ok, click(activity, R.id.btn_clear_password));
        assertEquals(ok, click(activity, R.id.btn_reboot_wifi));
    }

    @Test
    public void sizeListsFromTheDevice() throws Exception {
        GlobalState.moLinkWifiDeviceConfig = new MoLinkWifiDeviceConfig();
        MoLinkWifiDeviceConfig config = GlobalState.moLinkWifiDeviceConfig;
        // Null input, and a count byte far larger than the six following bytes can hold, both give
        // null.
        assertNull(MoLinkController.parseSupportResolutions(null));
        assertNull(MoLinkController.parseSupportResolutions(new byte[]{(byte) 200, 1, 2, 3, 4, 5, 6}));

        // any other list: sorted by width then height, one entry per size, no labels
        assertEquals(Arrays.asList("640*480", "1280*720"), MoLinkController.parseSupportResolutions(
                modes(1280, 720, 640, 480, 1280, 720)));
        // The duplicate 1280*720 is removed, and fakeResolutions stays null for a list that
        // matches neither camera case.
        assertNull(config.fakeResolutions);

        // single camera: 320*240 dropped, the rest shown as larger sizes
        assertEquals(Arrays.asList("640*480", "800*600", "1024*768", "1280*720"), MoLinkController.parseSupportResolutions(
                modes(1280, 720, 320, 240, 1024, 768, 640, 480, 800, 600)));
        // Five reported sizes give four entries, because 320*240 is dropped. The remaining four,
        // sorted, pair in order with the four shown sizes.
        assertEquals(Arrays.asList("640*480", "1280*720", "1600*1200", "1920*1080"), config.fakeResolutions);

        assertEquals(Arrays.asList("320*240", "640*360", "640*480", "1280*720"), MoLinkController.parseSupportResolutions(
                modes(320, 240, 640, 360, 640, 480, 1280, 720)));
        // This list keeps 320*240 and sets no new shown sizes; fakeResolutions reads the same four
        // labels as before.
        assertEquals(Arrays.asList("640*480", "1280*720", "1600*1200", "1920*1080"), config.fakeResolutions);
        assertFalse(config.isDual);

        // dual camera: three sizes, largest first
        assertEquals(Arrays.asList("1280*720", "1280*712", "1280*480"), MoLinkController.parseSupportResolutions(
                modes(640, 472, 640, 480, 1280, 480, 1280, 712, 1280, 720)));
        // In the dual case, five modes give three sizes, largest first. Each size pairs with a
        // shown size: 1280*720 with 1920*1080, 1280*712 with 1920*1078, and 1280*480 with
        // 1920*720. isDual is set.
        assertEquals(Arrays.asList("1920*1080", "1920*1078", "1920*720"), config.fakeResolutions);
        assertTrue(config.isDual);

        // a size picked by index is sent once, with one answer
        final AtomicInteger answers = new AtomicInteger();
        // Index 0 picks the only entry; success and failure both bump the same counter, so the
        // test counts answers of either kind.
        MoLinkController.setResolution(Arrays.asList("640*480"), 0, new MoLinkController.SetParamsListener() {
            public void onSuccess() { answers.incrementAndGet(); }
            public void onFailed() { answers.incrementAndGet(); }
        });
        final ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(MoLinkController.class, "EXECUTER");
        waitFor(new Callable<Boolean>() {
            // Also waits for the pool to go idle, so a late second answer would already be counted
            // when exactly 1 is asserted.
            public Boolean call() { return answers.get() > 0 && pool.getActiveCount() == 0 && pool.getQueue().isEmpty(); }
        });
        assertEquals(1, answers.get());
    }

    @Test
    public void streamSizeShownThroughTheLabels() {
        MoLinkWifiDeviceConfig config = new MoLinkWifiDeviceConfig();
        GlobalState.moLinkWifiDeviceConfig = config;
        config.resolutions = new ArrayList<>(Arrays.asList("640*480", "800*600"));
        byte[] plane = new byte[800 * 600];
        // With fakeResolutions null, the 800x600 frame is stored as the stream size unchanged.
        PreviewManager.getInstance().onPreviewData(plane, plane, plane, 800, 600);
        assertEquals(800, config.streamWidth);
        assertEquals(600, config.streamHeight);

        config.fakeResolutions = new ArrayList<>(Arrays.asList("640*480", "1280*720"));
        // 800*600 is entry 1 of resolutions, so it takes entry 1 of the shown sizes, 1280*720.
        PreviewManager.getInstance().onPreviewData(plane, plane, plane, 800, 600);
        assertEquals(1280, config.streamWidth);
        assertEquals(720, config.streamHeight);
        // a size without a label leaves the last one
        PreviewManager.getInstance().onPreviewData(plane, plane, plane, 320, 240);
        assertEquals(1280, config.streamWidth);
    }

    /** The phone joins the camera's Wi-Fi: gateway, active Wi-Fi network, broadcast, network up. */
    private void joinMoLinkWifi() {
        joinWifi("192.168.10.123");
        assertTrue(GlobalState.isWifiDeviceConnected && GlobalState.isMoLinkDevice);
    }

    /**
     * Builds a mode list: one count byte, then five bytes per size, holding width and height as
     * little-endian 16-bit values plus a fifth byte fixed at 30. For example, modes(640, 480)
     * gives {1, 0x80, 0x02, 0xE0, 0x01, 30}. An odd trailing argument is ignored by the integer
     * division.
     */
    private static byte[] modes(int... sizes) {
        byte[] data = new byte[1 + sizes.length / 2 * 5];
        data[0] = (byte) (sizes.length / 2);
        for (int i = 0; i < sizes.length / 2; i++) {
            int o = 1 + i * 5;
            data[o] = (byte) sizes[2 * i];
            data[o + 1] = (byte) (sizes[2 * i] >> 8);
            data[o + 2] = (byte) sizes[2 * i + 1];
            data[o + 3] = (byte) (sizes[2 * i + 1] >> 8);
            data[o + 4] = 30;
        }
        return data;
    }

    /**
     * Takes the toast count before clicking, so the returned text belongs to this click and not to
     * an earlier one.
     */
    private String click(MoLinkSettingActivity activity, int id) throws Exception {
        int shown = ShadowToast.shownToastCount();
        activity.findViewById(id).performClick();
        waitForToast(shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private void waitForToast(final int shown) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() > shown;
            }
        });
    }

    /**
     * Returns null when the directory is missing or empty, since listFiles gives null for a
     * missing directory. Because of >=, the later-listed file wins a tie on lastModified.
     */
    private static File newest(String dir) {
        File newest = null;
        File[] files = new File(dir).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (newest == null || files[i].lastModified() >= newest.lastModified()) {
                newest = files[i];
            }
        }
        return newest;
    }
}
