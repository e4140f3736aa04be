package com.drasano.idepstech;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.utils.ActivityController;
import com.drasano.idepstech.utils.MultiLanguageUtil;
import com.drasano.idepstech.wifi.socket.SocketClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host set up like a phone before MyApplication is created: an AVC encoder in the codec list
 * (and behind MediaCodec), the permissions the app asks for, and (empty) Wi-Fi DHCP info.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTestBase {
    protected MyApplication app;

    @Before
    public void setUpPhone() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        // Level 4.1 takes sizes up to 1920x1080, as a phone's encoder does.
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{21, 19})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .build())
                .build());
        // Its buffers hold a 1920x1080 YUV frame; "encoding" keeps the first 4 KB of each frame.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1920 * 1080 * 3 / 2, 4096,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        in.limit(in.position() + Math.min(in.remaining(), out.remaining()));
                        out.put(in);
                    }
                }));
        app = (MyApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // A phone reports DHCP info (all zero off Wi-Fi); Robolectric's is null until set.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
    }

    /**
     * The app's listener lists and activity stack are static and outlive the test: the activities
     * it left open leave them, as BaseActivity.onDestroy would do.
     */
    @After
    public void forgetOpenActivities() {
        for (Activity activity : ActivityController.getInstance().getActivityStack()) {
            if (activity instanceof BaseActivity) {
                MultiLanguageUtil.removeListener((BaseActivity) activity);
                NetworkStateReceiver.getInstance().removeCallback((BaseActivity) activity);
                SocketClient.getInstance().removeCallback((BaseActivity) activity);
            }
        }
        ActivityController.getInstance().getActivityStack().clear();
    }

    /**
     * The host ends the app as a phone would, so its receivers do not outlive the test. Robolectric
     * gives each test new storage folders, but FileProvider keeps the roots it read first.
     */
    @After
    public void endApp() throws Exception {
        app.onTerminate();
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * The phone joins a camera's access point (its DHCP gateway, an active Wi-Fi network, the
     * connectivity broadcast, the requested network available), or leaves Wi-Fi when gateway is null.
     */
    protected void joinWifi(String gateway) {
        DhcpInfo dhcp = new DhcpInfo();
        if (gateway != null) {
            String[] parts = gateway.split("\\.");
            for (int i = 3; i >= 0; i--) {
                dhcp.gateway = (dhcp.gateway << 8) | Integer.parseInt(parts[i]);
            }
        }
        shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        connectivity.setActiveNetworkInfo(gateway == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        // Robolectric never answers a network request: the phone has the Wi-Fi network at once.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(connectivity.getNetworkCallbacks())) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    protected static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The host's part of plugging in a UVC camera: the device (with permission), then the attach broadcast. */
    protected Intent plugInUsbCamera() {
        Intent attach = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, addUsbCamera(true));
        app.sendBroadcast(attach);
        return attach;
    }

    /** A UVC camera on the bus, with or without the app's permission; no attach broadcast. */
    protected UsbDevice addUsbCamera(boolean permitted) {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 239, 2, 1, "Maker", "Cam", "1.0",
                new UsbConfiguration[0], "SN1", false, false, false, false, true).build(new IUsbSerialReader.Default());
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /**
     * Runs main-looper tasks one at a time while background threads work, letting time pass when
     * the looper is idle, until the condition holds (30 s at most).
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            if (main.isIdle()) {
                Thread.sleep(5);
                ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            } else {
                main.runOneTask();
            }
        }
        assertTrue("timed out", condition.call());
    }

    /** The preview view shows this zoom. */
    protected static Callable<Boolean> scaleIs(final Object view, final float scale) {
        return new Callable<Boolean>() {
            public Boolean call() { return Math.abs((float) ReflectionHelpers.getField(view, "scale") - scale) < 0.001f; }
        };
    }
}
