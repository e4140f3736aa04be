/*
 * Tests Main's device area: the connection-type dialog saves 1 for USB or 0 for Wi-Fi through
 * SPHelper and swaps the type icon, and Enter opens CameraUsbActivity or CameraWifiActivity for
 * the saved type. Whether the package manager reports USB host support decides if choosing USB
 * leads to the USB screen or to an OkDialog and an OTG error report sent to a BackendServer. The
 * test that starts that server repoints server.url, and the earlier value is put back afterwards.
 */
package com.drasano.idepstech;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;

import com.drasano.http.ErrorCode;
import com.drasano.idepstech.view.ConnectTypeDialog;
import com.drasano.idepstech.view.OkDialog;
import com.torrelin.baselib.SPHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.BackendServer;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DevicePageTest extends AppTestBase {
    private BackendServer backEnd;
    /**
     * Read when JUnit builds the test instance, before this test changes the property, so
     * stopBackEnd can restore it.
     */
    private final String serverUrl = System.getProperty("server.url");

    @After
    public void stopBackEnd() {
        if (backEnd != null) {
            backEnd.stop();
        }
        // System.setProperty throws on a null value, so a property that was absent is cleared
        // instead.
        if (serverUrl == null) {
            System.clearProperty("server.url");
        } else {
            System.setProperty("server.url", serverUrl);
        }
    }

    @Test
    public void enterAsksFirstThenOpensTheSavedTypesScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView icon = main.findViewById(R.id.img_type);
        View enter = main.findViewById(R.id.btn_enter_device);

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        // With nothing saved yet, the first tap on Enter opens the type dialog, which choose()
        // asserts.
        enter.performClick();
        choose(R.id.rb_type_usb);
        assertEquals(1, SPHelper.getInstance().getConnectType());
        assertEquals(R.mipmap.img_icon_usb_display1, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // After the choice the USB screen opens at once, without a second tap.
        assertEquals(CameraUsbActivity.class.getName(), nextScreen(main));

        main.findViewById(R.id.layout_connect_type).performClick();
        choose(R.id.rb_type_wifi);
        assertEquals(0, SPHelper.getInstance().getConnectType());
        assertEquals(R.mipmap.img_icon_wifi_display1, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Changing the type from its own row only saves it and opens no screen.
        assertNull(shadowOf(main).getNextStartedActivity());
        enter.performClick();
        assertEquals(CameraWifiActivity.class.getName(), nextScreen(main));
        main.findViewById(R.id.layout_connect_type).performClick();
        choose(R.id.rb_type_usb);
        enter.performClick();
        assertEquals(CameraUsbActivity.class.getName(), nextScreen(main));
    }

    @Test
    public void usbWithoutOtgShowsTheOtgDialogAndReportsIt() throws Exception {
        // FEATURE_USB_HOST is not set in this test, unlike the first one, so choosing USB meets
        // the missing OTG case.
        backEnd = new BackendServer();
        backEnd.start(0);
        System.setProperty("server.url", backEnd.getUrl());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.layout_connect_type).performClick();
        choose(R.id.rb_type_usb);
        Dialog otg = ShadowDialog.getLatestDialog();
        assertTrue(otg instanceof OkDialog && otg.isShowing());
        // The report is sent off the main thread, so this polls for up to 10 s, in 100 tries of
        // 100 ms.
        for (int i = 0; i < 100 && backEnd.getReports().isEmpty(); i++) {
            Thread.sleep(100);
        }
        String report = backEnd.getReports().get(0).data;
        // The report text doubles as the assertion message, so a failure shows what was sent.
        assertTrue(report, report.contains("\"error_code\":" + ErrorCode.ERROR_CODE_OTG_NOT_SUPPORT));

        // Enter with USB saved and no OTG opens nothing.
        main.findViewById(R.id.btn_enter_device).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static void choose(int typeId) {
        // Asserts the newest dialog is a showing ConnectTypeDialog, taps the given option and runs
        // pending main-looper work so the choice is applied before the caller checks.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConnectTypeDialog && dialog.isShowing());
        dialog.findViewById(typeId).performClick();
        idle(0);
    }

    private static String nextScreen(MainActivity main) {
        // Takes the next intent off the queue of started activities, so each call sees the next
        // start; with none queued it throws.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }
}
