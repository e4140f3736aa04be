package com.drasano.http;

/**
 * Result of one back-end request, delivered on the main thread.
 */
public interface OnResultListener<T> {

    void onSuccess(T result);

    void onFailed(Exception e);
}
