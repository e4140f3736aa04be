package com.torrelin.baselib.okhttp.data;

/**
 * The account id and token sent with account requests.
 */
public class LogoutData {
    private String id;
    private String token;

    public LogoutData(String id, String token) {
        this.id = id;
        this.token = token;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }
}
