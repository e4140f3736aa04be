package com.drasano.idepstech;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.drasano.idepstech.wifi.socket.SocketClient;
import com.torrelin.baselib.config.GlobalState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.BackendServer;
import stubs.server.WifiCameraServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README "## Start"): the app on a Robolectric phone. Launches LaunchActivity, opens
 * each activity the app starts and prints its visible texts; Register gets an e-mail and the
 * agreement tick; the back-end stand-in answers on 127.0.0.1 (server.url). -Dscenario=wifi|usb|molink then connects a camera the way a phone would see it
 * and enters the camera screen from the device page. Not a test: surefire excludes it.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        String scenario = System.getProperty("scenario", "none");
        BackendServer backend = new BackendServer();
        backend.start(0);
        System.setProperty("server.url", backend.getUrl());
        WifiCameraServer camera = null;
        if (scenario.equals("wifi")) {
            camera = new WifiCameraServer();
            camera.start(0, SocketClient.PORT);
            System.setProperty("device.host", camera.getHost());
        }

        show(Robolectric.buildActivity(LaunchActivity.class).setup().get());
        Activity screen = followStarts();
        if (screen instanceof RegisterActivity) {
            ((EditText) screen.findViewById(R.id.edit_email)).setText("user@example.com");
            screen.findViewById(R.id.img_agreement_select).performClick();
            show(screen);
            screen.findViewById(R.id.btn_enter).performClick();
            screen = followStarts();
        }
        Activity main = screen;

        if (scenario.equals("wifi") || scenario.equals("molink")) {
            connectCamera(scenario.equals("wifi") ? "192.168.52.1" : "192.168.10.123");
        } else if (scenario.equals("usb")) {
            plugUsbCamera();
        } else {
            backend.stop();
            return;
        }
        show(main);
        main.findViewById(R.id.btn_enter_device).performClick();
        screen = followStarts();
        // Real time for the stream and the camera threads, then the screen once more.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            idle(100);
        }
        show(screen);
        if (camera != null) {
            camera.stop();
        }
        backend.stop();
    }

    /** The phone joins the camera's access point, and the app connects to the camera. */
    private void connectCamera(String gateway) throws InterruptedException {
        joinWifi(gateway);
        for (int i = 0; i < 50 && !GlobalState.isWifiDeviceConnected; i++) {
            Thread.sleep(100);
            idle(100);
        }
        System.out.println("Wi-Fi camera at " + gateway + " connected: " + GlobalState.isWifiDeviceConnected);
    }

    /** A UVC camera on the phone's OTG port, with permission; the system's attach intent. */
    private void plugUsbCamera() throws ClassNotFoundException {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        Intent attach = plugInUsbCamera();
        // The manifest's filter activity, started by the system.
        show(Robolectric.buildActivity(UsbAttachedActivity.class, attach).setup().get());
        followStarts();
        idle(500);
    }

    /** Opens every activity started since the last call, 1 s apart, and returns the last. */
    private Activity followStarts() throws ClassNotFoundException {
        Activity last = null;
        for (int i = 0; i < 10; i++) {
            idle(1000);
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent == null) {
                break;
            }
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            last = show(Robolectric.buildActivity(type, intent).setup().get());
        }
        return last;
    }

    private static Activity show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        printTexts(activity.getWindow().getDecorView(), "   ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("   dialog " + dialog.getClass().getSimpleName() + ":");
                printTexts(dialog.getWindow().getDecorView(), "     ");
            }
        }
        return activity;
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
