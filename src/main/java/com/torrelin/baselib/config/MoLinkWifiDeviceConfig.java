/*
 * Plain mutable holder for stream width and height, two resolution string lists and a dual flag,
 * false by default.
 */
package com.torrelin.baselib.config;

import java.util.ArrayList;

public class MoLinkWifiDeviceConfig {
    public int streamWidth;
    public int streamHeight;
    public ArrayList<String> resolutions;
    public ArrayList<String> fakeResolutions;
    public boolean isDual=false;
}
