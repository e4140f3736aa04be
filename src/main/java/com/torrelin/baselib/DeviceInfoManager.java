package com.torrelin.baselib;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.WifiDeviceConfig;
import com.torrelin.baselib.listeners.OnResponseListener;
import com.torrelin.baselib.listeners.OnWifiResponseListener;
import com.torrelin.baselib.utils.DDLog;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads the Wi-Fi camera's information and changes its exposure over HTTP
 * (http://{device.host}/device/...). Every reply is JSON whose "result" is 0 on success.
 * GET /device/info answers name, version, resolutions (list of "WxH"), resolution, stream,
 * channel, exposure, ssid and password. GET /device/exposure?op=add|reduce|restore answers the
 * new exposure. Listeners are always called on the main thread.
 */
public class DeviceInfoManager {

    private static volatile DeviceInfoManager instance;

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<OnWifiResponseListener> callbacks = new CopyOnWriteArraySet<>();

    private DeviceInfoManager() {
    }

    public static DeviceInfoManager getInstance() {
        if (instance == null) {
            synchronized (DeviceInfoManager.class) {
                if (instance == null) {
                    instance = new DeviceInfoManager();
                }
            }
        }
        return instance;
    }

    /**
     * The listener also gets the current config at once, when the device is already known.
     */
    public void addCallback(OnWifiResponseListener listener) {
        callbacks.add(listener);
        if (GlobalState.wifiDeviceConfig != null) {
            listener.onGetInfo(GlobalState.wifiDeviceConfig);
        }
    }

    public void removeCallback(OnWifiResponseListener listener) {
        callbacks.remove(listener);
    }

    /**
     * On success GlobalState.wifiDeviceConfig is filled (the existing object is kept, so its
     * isDeviceDetached flag survives), every added callback gets onGetInfo, and listener (may be
     * null) gets the config. On failure listener gets Boolean.FALSE.
     */
    public void getDeviceInfo(final OnResponseListener<Object> listener) {
        get("/device/info", new OnResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                if (json == null) {
                    if (listener != null) {
                        listener.onResponse(Boolean.FALSE);
                    }
                    return;
                }
                WifiDeviceConfig config = GlobalState.wifiDeviceConfig;
                if (config == null) {
                    config = new WifiDeviceConfig();
                }
                config.deviceName = json.getString("name");
                config.wifiCameraVersion = json.getString("version");
                config.wifiSupportResolutionList = json.getJSONArray("resolutions").toJavaList(String.class);
                config.setCurWifiResolution(json.getString("resolution"));
                config.curWifiResolutionIndex = config.wifiSupportResolutionList.indexOf(config.curWifiResolution);
                config.streamUrl = json.getString("stream");
                config.curChannel = json.getIntValue("channel");
                config.exposure = json.getIntValue("exposure");
                config.wifiSSid = json.getString("ssid");
                config.wifiPassword = json.getString("password");
                GlobalState.wifiDeviceConfig = config;
                DDLog.i("device info:" + config);
                for (OnWifiResponseListener callback : callbacks) {
                    callback.onGetInfo(config);
                }
                if (listener != null) {
                    listener.onResponse(config);
                }
            }
        });
    }

    public void addExposure(OnResponseListener<Boolean> listener) {
        exposure("add", listener);
    }

    public void reduceExposure(OnResponseListener<Boolean> listener) {
        exposure("reduce", listener);
    }

    public void restoreExposure(OnResponseListener<Boolean> listener) {
        exposure("restore", listener);
    }

    /**
     * Answers true when the device took the change; the new value goes to the config.
     */
    private void exposure(String op, final OnResponseListener<Boolean> listener) {
        get("/device/exposure?op=" + op, new OnResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                if (json != null && GlobalState.wifiDeviceConfig != null) {
                    GlobalState.wifiDeviceConfig.exposure = json.getIntValue("exposure");
                }
                listener.onResponse(json != null);
            }
        });
    }

    /**
     * GETs a device path and hands the reply on the main thread: the JSON object when "result"
     * is 0, null on any failure.
     */
    private void get(String path, final OnResponseListener<JSONObject> listener) {
        String url = "http://" + System.getProperty("device.host", "192.168.52.1") + path;
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                DDLog.e("device request failed " + call.request().url() + ":" + e.getMessage());
                post(listener, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                JSONObject json = null;
                try {
                    JSONObject body = JSONObject.parseObject(response.body().string());
                    if (response.isSuccessful() && body != null && body.getIntValue("result") == 0) {
                        json = body;
                    } else {
                        DDLog.e("device refused " + call.request().url());
                    }
                } catch (Exception e) {
                    DDLog.e("device reply unreadable:" + e.getMessage());
                } finally {
                    response.close();
                }
                post(listener, json);
            }
        });
    }

    private void post(final OnResponseListener<JSONObject> listener, final JSONObject json) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(json);
            }
        });
    }
}
