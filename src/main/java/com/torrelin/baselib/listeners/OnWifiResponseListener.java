/*
 * Single callback that delivers a WifiDeviceConfig through onGetInfo.
 */
package com.torrelin.baselib.listeners;

import com.torrelin.baselib.config.WifiDeviceConfig;

public interface OnWifiResponseListener {
    void onGetInfo(WifiDeviceConfig wifiDeviceConfig);
}
