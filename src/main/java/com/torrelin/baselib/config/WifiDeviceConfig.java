/*
 * Mutable settings of a connected Wi-Fi camera: channel, version, network credentials, stream URL,
 * exposure and the chosen resolution out of a supported list. setCurWifiResolution keeps the
 * resolution string and its parsed width and height in step. switchCamera steps to the next
 * supported resolution through that same setter, and isDualCamera decides from the device name
 * alone.
 */
package com.torrelin.baselib.config;

import java.util.List;

public class WifiDeviceConfig {
    public int curChannel=6;//目前默认是通道6
    public String wifiCameraVersion;
    public String curWifiResolution;
    public int wifiResolutionWidth=0;
    public int wifiResolutionHeight=0;
    public int curWifiResolutionIndex;
    public List<String> wifiSupportResolutionList;
    public String wifiSSid;
    public String wifiPassword;
    public String deviceName;
    public boolean isDeviceDetached;
    public String streamUrl;
    public int exposure;
    /**
     * Parses WIDTHxHEIGHT split on a lowercase x, so "1280x720" gives 1280 and 720. A string
     * without an x keeps the old numbers, a non-numeric part resets both to 0, and null stores
     * null and leaves them unchanged.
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

    public boolean isDualCamera(){
        // Case-insensitive test for the substring dual anywhere in the device name.
        return deviceName!=null&&deviceName.toLowerCase().contains("dual".toLowerCase());
    }

    public boolean switchCamera(){
        // Returns false and changes nothing when the list is null or does not contain the current
        // resolution.
        if (wifiSupportResolutionList!=null&&wifiSupportResolutionList.contains(curWifiResolution)){
            curWifiResolutionIndex=wifiSupportResolutionList.indexOf(curWifiResolution);
            // Wraps from the last entry to the first: with three entries and the current one at
            // index 2, the next index is 0.
            curWifiResolutionIndex=curWifiResolutionIndex==wifiSupportResolutionList.size()-1?0:curWifiResolutionIndex+1;
            curWifiResolution=wifiSupportResolutionList.get(curWifiResolutionIndex);
            setCurWifiResolution(curWifiResolution);
            return true;
        }
        return false;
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
