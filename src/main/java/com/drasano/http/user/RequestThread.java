/*
 * On its own thread, reads the saved e-mail and token and, only when no valid token for that
 * e-mail is stored, posts the e-mail to /user/register. A reply whose code is 1 is parsed into a
 * Token, which is saved together with the returned id in SPHelper and also set in GlobalState;
 * every failure is only logged.
 */
package com.drasano.http.user;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drasano.http.HttpPresenter;
import com.drasano.http.user.data.SendRegisterData;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.Token;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.DDLog;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Registers the saved e-mail with the back-end and keeps the returned id and token. Nothing is
 * sent when no e-mail is saved or a valid token for that e-mail is already stored.
 */
public class RequestThread extends Thread {

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Starts the thread; as with Thread.start, calling it twice on one object throws
     * IllegalThreadStateException.
     */
    public void start(Context context) {
        start();
    }

    @Override
    public void run() {
        String email = SPHelper.getInstance().getEmail();
        if (email == null) {
            return;
        }
        Token saved = SPHelper.getInstance().getToken();
        // A valid token stored for a different e-mail counts as missing, so changing the e-mail
        // leads to a new registration.
        if (saved != null && saved.isTokenValid() && email.equals(saved.getEmail())) {
            return;
        }
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        RequestBody body = RequestBody.create(JSON_TYPE, new SendRegisterData(email).toString());
        Request request = new Request.Builder().url(HttpPresenter.getBaseUrl() + "/user/register").post(body).build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
            String result = response.body().string();
            // A null parse result and a code other than 1 are both treated as failure, and nothing
            // is saved.
            JSONObject json = JSONObject.parseObject(result);
            if (json == null || json.getIntValue("code") != 1) {
                DDLog.w("register failed: http " + response.code());
                return;
            }
            // The same reply text is mapped onto Token, so its fields come from the answer that
            // carried the id.
            Token token = JSON.parseObject(result, Token.class);
            SPHelper.getInstance().setID(json.getString("id"));
            SPHelper.getInstance().setToken(token);
            GlobalState.token = token;
            DDLog.i("register ok, id " + json.getString("id"));
        } catch (Exception e) {
            DDLog.w("register failed: " + e.getMessage());
        } finally {
            // Closing the response frees its connection even when reading or parsing threw.
            if (response != null) {
                response.close();
            }
        }
    }
}
