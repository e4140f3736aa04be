/*
 * Process-wide static state shared across the library: app and system info, the current USB, Wi-Fi
 * and MoLink device configs, the app Context, screen size and connection flags. It also holds
 * integer constants for connection types, intent targets and frame formats. None of it is
 * synchronized; callers read and assign the fields directly. isWMS010 matches the current Wi-Fi
 * config's device name against WIFI_DEVICE_NAME, and isUsbDeviceAttached briefly builds a USB
 * monitor to check whether any matching camera is plugged in.
 */
package com.torrelin.baselib.config;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.torrelin.baselib.Token;
import com.jiangdg.libusbcamera.R;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.USBMonitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class GlobalState {
    public static final String WIFI_DEVICE_NAME="WMS010";
    public static final int TYPE_WIFI = 0;
    public static final int TYPE_USB = 1;
    public static final int TYPE_UNKNOWN = -1;
    public static String appName = "";
    public static String appVersion = "";
    public static String systemVersion = "";
    public static String systemModel = "";
    public static int systemLanguage = -1;
    public static UsbDeviceConfig usbDeviceConfig;
    public static WifiDeviceConfig wifiDeviceConfig;
    public static MoLinkWifiDeviceConfig moLinkWifiDeviceConfig;
    public static Token token;
    /**
     * Must be set before isUsbDeviceAttached runs, because both the filter lookup and the
     * USBMonitor are built from it.
     */
    public static Context appContext;
    public static String fileProviderAuthority;
    public static boolean isAndroid10TargetOver28;
    public static boolean isWifiDeviceConnected;
    public static boolean isMoLinkDevice;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean isAgreementShow;
    public static final int INTENT_HELP = 0;
    public static final int INTENT_AGREEMENT = 1;
    public static final int INTENT_USER_PROTOCOL = 2;
    public static final int INTENT_REGISTER = 3;
    public static YUV_FORMAT supportFormat;


    /**
     * Each constant carries an integer code read back through getFormat; supportFormat stays null
     * until assigned.
     */
    public enum YUV_FORMAT {
        YUV420(19), NV12(21), NV21(39),YV12(20);

        int format;

        YUV_FORMAT(int format) {
            this.format = format;
        }

        public int getFormat() {
            return format;
        }
    }

    /**
     * Compared against Size.type in UsbDeviceConfig to tell YUV entries from MJPEG ones.
     */
    public static final int FORMAT_YUV = 4;
    public static final int FORMAT_MJPEG = 6;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ConnectType{

    }



    /**
     * False when there is no Wi-Fi config or no device name; otherwise the match is exact and
     * case-sensitive.
     */
    public static boolean isWMS010() {
        return wifiDeviceConfig != null && wifiDeviceConfig.deviceName != null && wifiDeviceConfig.deviceName.equals(WIFI_DEVICE_NAME);
    }

    /**
     * 是否有USB摄像头
     */
    public static boolean isUsbDeviceAttached() {
        boolean isAttach = false;
        try {
            // Only devices matching the device_filter XML resource are counted.
            final List<DeviceFilter> list = DeviceFilter.getDeviceFilters(appContext,
                    R.xml.device_filter);
            // Every callback is empty because the monitor serves a single device-list query and is
            // destroyed right after it.
            USBMonitor usbMonitor = new USBMonitor(appContext, new USBMonitor.OnDeviceConnectListener() {
                @Override
                public void onAttach(UsbDevice usbDevice) {

                }

                @Override
                public void onConnect(UsbDevice usbDevice, USBMonitor.UsbControlBlock usbControlBlock, boolean b) {

                }

                @Override
                public void onDisconnect(UsbDevice usbDevice, USBMonitor.UsbControlBlock usbControlBlock) {

                }

                @Override
                public void onDettach(UsbDevice usbDevice) {

                }

                @Override
                public void onCancel(UsbDevice usbDevice) {

                }
            });
            List<UsbDevice> deviceList = usbMonitor.getDeviceList(list);
            usbMonitor.destroy();
            if (deviceList != null && deviceList.size() > 0) {
                isAttach =true;
            }
        } catch (Exception e) {
        }
        // Any exception while loading filters or querying leaves isAttach false, so a failure
        // reads as no camera attached.
        return isAttach;
    }

}
