/*
 * Singleton broadcast receiver that watches connectivity, WiFi and USB-detach broadcasts and
 * decides whether the phone has joined a camera's WiFi network. On a network change it reads the
 * WiFi DHCP gateway. If that matches one of two fixed addresses and no USB device is attached, it
 * binds the process to the WiFi network through requestNetwork and then marks the device
 * connected, either directly or after a DeviceInfoManager query. Otherwise it releases any process
 * binding and clears the connected state. State is shared through static GlobalState fields, and
 * changes reach the registered listeners through callback and errorCallback. A 2-second timeout
 * runs the device query if the WiFi request is not satisfied in time.
 */
package com.drasano.idepstech.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.torrelin.baselib.DeviceInfoManager;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.MoLinkWifiDeviceConfig;
import com.torrelin.baselib.listeners.GlobalListener;
import com.torrelin.baselib.listeners.OnResponseListener;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.wifi.MoLinkController;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class NetworkStateReceiver extends BroadcastReceiver {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile NetworkStateReceiver instance;
    /**
     * Guards against registering or unregistering the receiver twice; both methods that touch it
     * are synchronized.
     */
    private boolean isRegister = false;

    /**
     * Runs the WiFi request timeout on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());


    public interface onWifiCameraConnectListener {
        void onWifiConnectStateChanged(boolean isConnected);
        void onConnectError();
    }

    private interface onDefaultNetworkSetListener {
        void onDefaultNetworkSet();
    }


    private NetworkStateReceiver() {

    }

    public static NetworkStateReceiver getInstance() {
        if (instance==null){
            synchronized (NetworkStateReceiver.class){
                if (instance==null){
                    instance=new NetworkStateReceiver();
                }
            }
        }
        return instance;
    }

    public synchronized void register(Context context) {
        if (!isRegister) {
            isRegister = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.ethernet.ETHERNET_STATE_CHANGED");
            intentFilter.addAction("android.net.ethernet.STATE_CHANGE");
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);//改变之后的网络状态
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // Registers the static instance; since the constructor is private, any caller already
            // obtained it through getInstance, so it is not null here.
            context.registerReceiver(instance, intentFilter);
        }
    }

    public synchronized void unRegister(Context context) {
        if (isRegister) {
            isRegister = false;
            context.unregisterReceiver(instance);
        }
    }

    /**
     * Copy-on-write, so callback and errorCallback can iterate while listeners are being added or
     * removed; as a Set it also ignores duplicates.
     */
    private Set<onWifiCameraConnectListener> callbacks = new CopyOnWriteArraySet<>();

    public void addWifiCameraConnectListener(onWifiCameraConnectListener listener) {
        if (!callbacks.contains(listener)){
            callbacks.add(listener);
        }

        // Every caller gets the current state at once, even if the listener was already
        // registered.
        listener.onWifiConnectStateChanged(GlobalState.isWifiDeviceConnected);
    }

    public void removeCallback(onWifiCameraConnectListener listener) {
        if (callbacks.contains(listener)){
            callbacks.remove(listener);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        // Both network broadcasts lead to the same full check; the USB case is independent and is
        // not an else branch.
        if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            checkNetworkConnect(context);
        }
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {//监听网络连接状态改变
            checkNetworkConnect(context);
        }
        if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
            DDLog.e("usb 拔出");
            GlobalListener.onUsbDetach();
        }

    }

    /**
     * Each branch follows the same pattern: when the gateway is not the device's, it releases the
     * process network binding, since every non-WIFI transport only unbinds, and fires one
     * disconnect notification if the device was marked connected. isConnectDeviceIp is evaluated
     * in every branch and can itself start the connect sequence.
     */
    public void checkNetworkConnect(Context context){
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);//获取系统的连接服务
        NetworkInfo info =cm.getActiveNetworkInfo();//获取网络的连接情况
        if(info!=null&&info.isAvailable()){
            int type=info.getType();
            switch (type){
                case ConnectivityManager.TYPE_MOBILE://网络连接
                    DDLog.d("有网络");
                    if(!isConnectDeviceIp(context)){
                        setDefaultNet(context, NetworkCapabilities.TRANSPORT_CELLULAR,null);

                        if (GlobalState.isWifiDeviceConnected) {
                            GlobalState.isWifiDeviceConnected = false;
                            callback();
                        }
                    }

                    break;
                case ConnectivityManager.TYPE_WIFI://wifi连接
                    if(!isConnectDeviceIp(context)){
                        setDefaultNet(context, NetworkCapabilities.TRANSPORT_CELLULAR,null);

                        if (GlobalState.isWifiDeviceConnected) {
                            GlobalState.isWifiDeviceConnected = false;
                            callback();
                        }
                    }

                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    DDLog.d("网线连接");
                    if(!isConnectDeviceIp(context)){
                        setDefaultNet(context,NetworkCapabilities.TRANSPORT_ETHERNET ,null);

                        if (GlobalState.isWifiDeviceConnected) {
                            GlobalState.isWifiDeviceConnected = false;
                            callback();
                        }
                    }
                    break;
            }
        }else{
            // No active or usable network is handled exactly like the other branches.
            if(!isConnectDeviceIp(context)){
                setDefaultNet(context,NetworkCapabilities.TRANSPORT_CELLULAR ,null);

                if (GlobalState.isWifiDeviceConnected) {
                    GlobalState.isWifiDeviceConnected = false;
                    callback();
                    DDLog.d("无网络");
                }
            }
        }
    }


    /**
     * 是否连接到设备ip
     */
    private boolean isConnectDeviceIp(Context context) {
        // Holds the gateway address, not the phone's own address; see getIp.
        String ip = getIp(context);
        DDLog.i("wifi ip:"+ip);
        if (ip != null && (ip.trim().equals("192.168.52.1") ||
                ip.trim().equals("192.168.10.123"))) {
            // An attached USB device takes precedence, so the WiFi path reports false and the
            // network is treated as ordinary.
            if (!GlobalState.isUsbDeviceAttached()) {
                // The one-time setup below runs only while not yet connected; later calls on the
                // same network just return true.
                if (!GlobalState.isWifiDeviceConnected) {
                    if(SPHelper.getInstance().getConnectType()!=GlobalState.TYPE_WIFI){
                        SPHelper.getInstance().setConnectType(GlobalState.TYPE_WIFI);
                    }
                    // The second gateway address selects the branch in checkWifiConnect that skips
                    // the device-info query.
                    GlobalState.isMoLinkDevice = ip.trim().equals("192.168.10.123");
                    SPHelper.getInstance().setMoLinkDevice(GlobalState.isMoLinkDevice);
                    DDLog.w("connect to molink:"+ GlobalState.isMoLinkDevice);
                    checkWifiConnect(context);
                }
                // Returns true as soon as the gateway matches, even while the connection is still
                // being set up asynchronously.
                return true;
            }

        }
        return false;
    }

    private void checkWifiConnect(Context context) {
        // The listener runs only after requestNetwork delivers a WiFi network and the process is
        // bound to it.
        setDefaultNet(context, NetworkCapabilities.TRANSPORT_WIFI, new onDefaultNetworkSetListener() {
            @Override
            public void onDefaultNetworkSet() {
                if (GlobalState.isMoLinkDevice) {
                    if (!GlobalState.isWifiDeviceConnected) {
                        GlobalState.moLinkWifiDeviceConfig = new MoLinkWifiDeviceConfig();
                        GlobalState.isWifiDeviceConnected = true;
                        // This device type is marked connected and notified without any query.
                        MoLinkController.startKeyButtonStateThread();
                        callback();
                    }
                } else {
                    DeviceInfoManager.getInstance().getDeviceInfo(new OnResponseListener() {
                        @Override
                        public void onResponse(Object obj) {
                            // A Boolean false from the query is treated as failure and only raises
                            // errorCallback; any other object, non-Boolean values included, counts
                            // as success.
                            if (obj instanceof Boolean && !((Boolean) obj)) {
                                if (!GlobalState.isWifiDeviceConnected) {
                                    GlobalState.isWifiDeviceConnected = false;
                                    errorCallback();
                                }
                            } else {
                                if (!GlobalState.isWifiDeviceConnected) {
                                    GlobalState.isWifiDeviceConnected = true;
                                    callback();
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Forces a disconnect notification first, so that the following check finds the flag false and
     * reruns the whole connect sequence. Returns whether the gateway is the device's.
     */
    public boolean recheckWifiConnect(Context context) {
        String ip = getIp(context);
        if (ip != null && (ip.trim().equals("192.168.52.1") ||
                ip.trim().equals("192.168.10.123"))) {
            if (!GlobalState.isUsbDeviceAttached()) {
                GlobalState.isWifiDeviceConnected = false;
                callback();
                checkNetworkConnect(context);
                return true;
            }
        }
        return false;
    }

    /**
     * Listeners are notified before the configs are cleared, so during a disconnect callback they
     * still see the old configs.
     */
    private void callback() {
        for (onWifiCameraConnectListener listener : callbacks) {
            listener.onWifiConnectStateChanged(GlobalState.isWifiDeviceConnected);
        }
        if(!GlobalState.isWifiDeviceConnected){
            DDLog.w("断开 wifi重置null");
            GlobalState.wifiDeviceConfig=null;
            GlobalState.moLinkWifiDeviceConfig=null;
        }
    }

    private void errorCallback() {
        for (onWifiCameraConnectListener listener : callbacks) {
            listener.onConnectError();
        }
    }

    /**
     * Logs the phone's own WiFi address but returns the DHCP gateway in dotted form.
     */
    public String getIp(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        DDLog.w("ip address:"+intToIp(wifiInfo.getIpAddress()));
        DDLog.w("dhcpinfo:"+dhcpInfo.toString());
        return intToIp(dhcpInfo.gateway);
    }

    private String intToIp(int address)
    {
        return (address & 0xFF) + "." + (0xFF & address >> 8) + "." + (0xFF & address >> 16) + "." + (0xFF & address >> 24);
    }

    /**
     * Any transport other than WIFI just removes the process binding (null restores default
     * routing) and returns without calling the listener. For WIFI it arms the 2000 ms timeout,
     * then requests a WiFi network.
     */
    private void setDefaultNet(Context context, int transportType, onDefaultNetworkSetListener networkSetListener) {
        try {
            DDLog.w("设置默认网络为wifi：" +
                    "" + (transportType == NetworkCapabilities.TRANSPORT_WIFI));
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (transportType != NetworkCapabilities.TRANSPORT_WIFI) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    cm.bindProcessToNetwork(null);
                } else {
                    ConnectivityManager.setProcessDefaultNetwork(null);
                }
                return;
            }
            mainHandler.postDelayed(timeoutRunnable, 2000);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(transportType);
            cm.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    try {
                        super.onAvailable(network);
                        // The request was satisfied, so the timeout query is cancelled before
                        // binding.
                        mainHandler.removeCallbacks(timeoutRunnable);
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // bindProcessToNetwork exists from API 23; older releases use the
                                // static setProcessDefaultNetwork.
                                cm.bindProcessToNetwork(network);
                            } else {
                                ConnectivityManager.setProcessDefaultNetwork(network);
                            }
                            if (networkSetListener != null) networkSetListener.onDefaultNetworkSet();
                        } catch (Exception e) {
                            Log.e("ddlog", "ConnectivityManager.NetworkCallback.onAvailable: ", e);
                        }
                        DDLog.w("设置wifi网络成功");
                        // Unregisters after the first network arrives, so the listener fires at
                        // most once per request.
                        cm.unregisterNetworkCallback(this);
                    } catch (Exception e) {
                        DDLog.e("解绑网络出错:" + e.getMessage());
                    }
                }
            });

        } catch (Exception e) {
            DDLog.e("绑定网络出错:" + e.getMessage());
        }
    }
    /**
     * Fires when no WiFi network is delivered within 2 seconds, and runs the same device query
     * with the same success and failure rules as checkWifiConnect. Exceptions from the query are
     * swallowed.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                DeviceInfoManager.getInstance().getDeviceInfo(new OnResponseListener() {
                    @Override
                    public void onResponse(Object obj) {
                        if (obj instanceof Boolean && !((Boolean) obj)) {
                            if(!GlobalState.isWifiDeviceConnected){
                                GlobalState.isWifiDeviceConnected=false;
                                errorCallback();
                            }
                        } else {
                            if (!GlobalState.isWifiDeviceConnected) {
                                GlobalState.isWifiDeviceConnected=true;
                                callback();
                            }
                        }
                    }
                });
            } catch (Exception e) {

            }
        }
    };
}
