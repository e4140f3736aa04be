/*
 * Builds JSON or multipart POST requests to the back-end at the configured base URL and runs them
 * through one shared OkHttpClient. postBadState and postDumpFile each build a body from
 * SendExceptionData and pass it to post, which checks the answer's code before handing the text to
 * the listener; any other outcome goes to onFailed.
 */
package com.drasano.http;

import android.content.Context;

import com.drasano.http.user.data.SendExceptionData;
import com.torrelin.baselib.okhttp.CallBackUtil;
import com.torrelin.baselib.okhttp.JsonParser;
import com.torrelin.baselib.utils.DDLog;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends error reports to the back-end. Every answer is JSON with an int "code"; 1 means ok.
 * Results reach the listener on the main thread, through CallBackUtil.
 */
public class HttpPresenter {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile HttpPresenter instance;

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType FILE_TYPE = MediaType.parse("application/octet-stream");

    private final OkHttpClient client;

    private HttpPresenter() {
        // Built once per process, so all reports share one connection pool; connecting waits up to
        // 10 s, reads and writes up to 30 s each.
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public static HttpPresenter getInstance() {
        if (instance == null) {
            synchronized (HttpPresenter.class) {
                if (instance == null) {
                    instance = new HttpPresenter();
                }
            }
        }
        return instance;
    }

    /**
     * Back-end base URL, taken from the "server.url" system property.
     */
    public static String getBaseUrl() {
        return System.getProperty("server.url", "http://127.0.0.1:8090");
    }

    /**
     * Reports a bad state (no OTG, no preview...). The path names an error file whose MD5 is sent;
     * a missing file sends "NULL".
     */
    public void postBadState(Context context, int errorCode, String errorFilePath, OnResultListener<String> listener) {
        SendExceptionData data = new SendExceptionData(errorCode, errorFilePath);
        // The body is the text of data.toString(), sent as UTF-8 JSON.
        RequestBody body = RequestBody.create(JSON_TYPE, data.toString());
        post("/user/badState", body, listener);
    }

    /**
     * Uploads one crash file together with its report.
     */
    public void postDumpFile(Context context, String path, OnResultListener<String> listener) {
        File file = new File(path);
        SendExceptionData data = new SendExceptionData(ErrorCode.ERROR_CODE_CRASH, path);
        // Two form parts: "data" holds the report text and "file" holds the file's bytes under the
        // file's own name.
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("data", data.toString())
                .addFormDataPart("file", file.getName(), RequestBody.create(FILE_TYPE, file))
                .build();
        post("/user/dumpFile", body, listener);
    }

    private void post(final String api, RequestBody body, final OnResultListener<String> listener) {
        Request request = new Request.Builder().url(getBaseUrl() + api).post(body).build();
        new CallBackUtil<String>() {
            @Override
            public String onParseResponse(int what, Call call, Response response) {
                try {
                    // The whole body is read into a string; a read error is rethrown below as
                    // IllegalStateException.
                    String result = response.body().string();
                    // An answer whose code is not 1 is thrown with the api path and the raw
                    // answer, e.g. "/user/dumpFile answered {...}".
                    if (JsonParser.getIntValue(result, "code") != 1) {
                        throw new IllegalStateException(api + " answered " + result);
                    }
                    return result;
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onResponse(int what, String result) {
                listener.onSuccess(result);
            }

            @Override
            public void onFailure(int what, Call call, Exception e) {
                // The failure is logged with its api path before the listener hears of it.
                DDLog.w(api + " failed: " + e.getMessage());
                listener.onFailed(e);
            }
        }.call(0, client.newCall(request));
    }
}
