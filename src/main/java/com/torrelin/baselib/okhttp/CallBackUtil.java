package com.torrelin.baselib.okhttp;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Callback for one HTTP request. "what" is the caller's request id, passed back unchanged.
 * onParseResponse runs on the OkHttp worker thread; onResponse and onFailure run on the main thread.
 */
public abstract class CallBackUtil<T> {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public abstract T onParseResponse(int what, Call call, Response response);

    public abstract void onResponse(int what, T response);

    public abstract void onFailure(int what, Call call, Exception e);

    /**
     * Reports a failure from any thread; onFailure follows on the main thread. call may be null.
     */
    public void onError(final int what, final Call call, final Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(what, call, e);
            }
        });
    }

    /**
     * Enqueues call and routes its outcome to this callback under what: a non-2xx status or an
     * I/O error goes to onError, a 2xx answer is parsed on the worker thread and the result is
     * handed to onResponse.
     */
    public void call(final int what, Call call) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onError(what, call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                final T result;
                try {
                    if (!response.isSuccessful()) {
                        onError(what, call, new IOException("HTTP " + response.code()));
                        return;
                    }
                    result = onParseResponse(what, call, response);
                } catch (Exception e) {
                    onError(what, call, e);
                    return;
                } finally {
                    response.close();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        CallBackUtil.this.onResponse(what, result);
                    }
                });
            }
        });
    }
}
