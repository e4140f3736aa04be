/*
 * Mutable holder for Wi-Fi camera settings. Its only logic keeps the resolution string and its
 * parsed width and height in step, and toString labels the output with the WifiDeviceConfig
 * prefix.
 */
package com.torrelin.baselib.config;

import java.util.List;

public class WifiDeviceConfig1 {
    public int curChannel=6;//目前默认是通道6
    public String wifiCameraVersion;
    public String curWifiResolution;
    public int wifiResolutionWidth=0;
    public int wifiResolutionHeight=0;
    /**
     * setCurWifiResolution never updates this; it changes only by direct assignment.
     */
    public int curWifiResolutionIndex;
    public List<String> wifiSupportResolutionList;
    public String wifiSSid;
    public String wifiPassword;
    public String deviceName;
    public boolean isDeviceDetached;
    public String streamUrl;
    public int exposure;
    /**
     * Splits on a lowercase x, so "640x480" gives 640 and 480. Without an x the old numbers stay,
     * a non-numeric part sets both to 0, and null leaves them untouched.
     */
    public void setCurWifiResolution(String curWifiResolution) {
        this.curWifiResolution = curWifiResolution;
        if (curWifiResolution!=null) {
            try {
                String[] parts=curWifiResolution.split("x");
                if (parts.length>1) {
                    wifiResolutionWidth=Integer.valueOf(parts[0]);
                    wifiResolutionHeight=Integer.valueOf(parts[1]);
                }
            }catch (Exception e){
                wifiResolutionWidth=0;
                wifiResolutionHeight=0;
            }
        }
    }

    @Override
    public String toString() {
        return "WifiDeviceConfig{" +
                "curChannel=" + curChannel +
                ", wifiCameraVersion='" + wifiCameraVersion + '\'' +
                ", curWifiResolution='" + curWifiResolution + '\'' +
                ", wifiResolutionWidth=" + wifiResolutionWidth +
                ", wifiResolutionHeight=" + wifiResolutionHeight +
                ", curWifiResolutionIndex=" + curWifiResolutionIndex +
                ", wifiSupportResolutionList=" + wifiSupportResolutionList +
                ", wifiSSid='" + wifiSSid + '\'' +
                ", wifiPassword='" + wifiPassword + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", isDeviceDetached=" + isDeviceDetached +
                ", streamUrl='" + streamUrl + '\'' +
                ", exposure=" + exposure +
                '}';
    }
}
