package com.torrelin.baselib.okhttp;

import com.drasano.http.HttpPresenter;
import com.torrelin.baselib.utils.DDLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * HTTP requests. The first int is the request id handed back to the CallBackUtil.
 * Wi-Fi camera commands go to http://{device.host}/device/... and answer JSON with "result"
 * (0 = done). The avatar upload goes to the back-end ({server.url}/user/uploadHeadImg).
 */
public class RequestClient {

    /**
     * Request id of the avatar upload; ResultListener treats its code 2 (token rejected) as an
     * error.
     */
    private static final int ID_UPLOAD_HEAD_IMG = 1007;

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    /**
     * resolution: "WxH", one of the device's list.
     */
    public static void setResolution(int what, String resolution, CallBackUtil<?> callBack) {
        command(what, deviceUrl("resolution").addQueryParameter("value", resolution), callBack);
    }

    public static void setChannel(int what, int channel, CallBackUtil<?> callBack) {
        command(what, deviceUrl("channel").addQueryParameter("value", String.valueOf(channel)), callBack);
    }

    public static void setWifiNameAndPassword(int what, String name, String password, CallBackUtil<Integer> callBack) {
        command(what, deviceUrl("wifi").addQueryParameter("ssid", name).addQueryParameter("password", password), callBack);
    }

    /**
     * Multipart POST: every params entry as a form field (id, token) and the image as part "file".
     * The answer's "code": 1 stored, 0 upload error, 2 token rejected.
     */
    public static void uploadHeadImg(HashMap<String, String> params, File file, CallBackUtil<Integer> callBack) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            body.addFormDataPart(entry.getKey(), entry.getValue());
        }
        body.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file));
        String url = HttpPresenter.getBaseUrl() + "/user/uploadHeadImg";
        DDLog.i("upload head image:" + url);
        Request request = new Request.Builder().url(url).post(body.build()).build();
        callBack.call(ID_UPLOAD_HEAD_IMG, client.newCall(request));
    }

    private static HttpUrl.Builder deviceUrl(String command) {
        HttpUrl base = HttpUrl.parse("http://" + System.getProperty("device.host", "192.168.52.1"));
        return base.newBuilder().addPathSegment("device").addPathSegment(command);
    }

    private static void command(int what, HttpUrl.Builder url, CallBackUtil<?> callBack) {
        HttpUrl httpUrl = url.build();
        DDLog.i("device command:" + httpUrl);
        callBack.call(what, client.newCall(new Request.Builder().url(httpUrl).build()));
    }
}
