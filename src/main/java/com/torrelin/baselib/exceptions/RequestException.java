package com.torrelin.baselib.exceptions;

/**
 * A back-end answer whose result code means failure for that request.
 */
public class RequestException extends Exception {
    private int what;
    private int code;

    public RequestException(int what, int code) {
        this.what = what;
        this.code = code;
    }

    /**
     * Names the request id and the result code.
     */
    @Override
    public String getMessage() {
        return "request " + what + " failed with code " + code;
    }
}
