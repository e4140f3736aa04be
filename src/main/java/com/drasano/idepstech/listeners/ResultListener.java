/*
 * Callback base for OkHttp requests that reduces each response to the integer "code" field of its
 * JSON body. onParseResponse reads the body and passes the code to onResponseInWorkThread, which
 * by default reports certain request and code pairs as errors. It then hands the raw body to
 * onResponseString, and onResponse forwards the code to onResponseInMainThread. On a failure, the
 * exception is shown through ExceptionUI before onFailed runs.
 */
package com.drasano.idepstech.listeners;

import com.torrelin.baselib.exceptions.RequestException;
import com.torrelin.baselib.okhttp.CallBackUtil;
import com.torrelin.baselib.okhttp.JsonParser;
import com.drasano.idepstech.BaseActivity;
import com.drasano.idepstech.view.ExceptionUI;

import okhttp3.Call;
import okhttp3.Response;

public abstract class ResultListener extends CallBackUtil<Integer> {

    /**
     * Used only to show the failure UI in onFailure.
     */
    private BaseActivity activity;

    public ResultListener(BaseActivity activity) {
        this.activity = activity;
    }
    @Override
    public Integer onParseResponse(int what, Call call, Response response) {
        // Stays -1 when reading or parsing throws. onError then gets the cause.
        int result = -1;
        try {
            String responseBody = response.body().string();
            result = JsonParser.getIntValue(responseBody, "code");
            if (result != -1) {
                onResponseInWorkThread(what, result);
            }
            if (responseBody != null) {
                // Still runs, with the same code, after parseError has reported an error for this
                // response.
                onResponseString(result, responseBody);
            }
        } catch (Exception e) {
            onError(what, call, e);
        }
        return result;
    }

    @Override
    public void onResponse(int what, Integer response) {

        onResponseInMainThread(what, response);
    }

    @Override
    public void onFailure(int what, Call call, Exception e) {

        ExceptionUI.showException(activity, e);
        onFailed(what, e);
    }

    /**
     * A subclass that overrides this without calling super loses the error reporting in
     * parseError.
     */
    public void onResponseInWorkThread(int what, int response) {
        parseError(what, response);
    }

    public void onResponseString(int result, String response) {

    }

    // Reports specific result codes of certain requests as errors
    private void parseError(int what, int result) {
        // The what value is the request id. For example, request 1006 answering code 2 goes to
        // onError as a RequestException, while 1006 answering 0 does not. Ids not listed here
        // never raise an error.
        switch (what) {
            case 1003:
                if (result == 0) {
                    onError(what, null, new RequestException(what, result));
                }
                break;

            case 1005:

                if (result == 0) {
                    onError(what, null, new RequestException(what, result));
                }
                break;
            case 1006:

                if (result == 2) {
                    onError(what, null, new RequestException(what, result));
                }
                break;
            case 1007:
                if (result == 2) {
                    onError(what, null, new RequestException(what, result));
                }
                break;

        }
    }

    public abstract void onResponseInMainThread(int what, int response);

    public abstract void onFailed(int what, Exception e);
}
