package com.drasano.idepstech;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;

import com.drasano.http.ErrorCode;
import com.drasano.idepstech.view.ConnectTypeDialog;
import com.drasano.idepstech.view.OkDialog;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torrelin.baselib.SPHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DevicePageTest extends AppTestBase {
    private HttpServer backEnd;
    private final String serverUrl = System.getProperty("server.url");

    @After
    public void stopBackEnd() {
        if (backEnd != null) {
            backEnd.stop(0);
        }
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

        enter.performClick();
        choose(R.id.rb_type_wifi);
        assertEquals(0, SPHelper.getInstance().getConnectType());
        assertEquals(R.mipmap.img_icon_wifi_display1, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(CameraWifiActivity.class.getName(), nextScreen(main));

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        main.findViewById(R.id.layout_connect_type).performClick();
        choose(R.id.rb_type_usb);
        assertEquals(1, SPHelper.getInstance().getConnectType());
        assertEquals(R.mipmap.img_icon_usb_display1, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertNull(shadowOf(main).getNextStartedActivity());
        enter.performClick();
        assertEquals(CameraUsbActivity.class.getName(), nextScreen(main));
        main.findViewById(R.id.layout_connect_type).performClick();
        choose(R.id.rb_type_wifi);
        enter.performClick();
        assertEquals(CameraWifiActivity.class.getName(), nextScreen(main));
    }

    @Test
    public void usbWithoutOtgShowsTheOtgDialogAndReportsIt() throws Exception {
        final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
        backEnd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backEnd.createContext("/user/badState", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reports.add(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
                byte[] answer = "{\"code\":1}".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        backEnd.start();
        System.setProperty("server.url", "http://127.0.0.1:" + backEnd.getAddress().getPort());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.layout_connect_type).performClick();
        choose(R.id.rb_type_usb);
        Dialog otg = ShadowDialog.getLatestDialog();
        assertTrue(otg instanceof OkDialog && otg.isShowing());
        String report = reports.poll(10, TimeUnit.SECONDS);
        assertTrue(report, report.contains("\"error_code\":" + ErrorCode.ERROR_CODE_OTG_NOT_SUPPORT));

        // Enter with USB saved and no OTG opens nothing.
        main.findViewById(R.id.btn_enter_device).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static void choose(int typeId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConnectTypeDialog && dialog.isShowing());
        dialog.findViewById(typeId).performClick();
        idle(0);
    }

    private static String nextScreen(MainActivity main) {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }
}
