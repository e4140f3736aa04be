package com.torrelin.baselib;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The account token the back-end returns on registration; stored by SPHelper as JSON.
 */
public class Token {

    private String id;
    private String token;
    private String email;
    // avatar image URL
    private String avatar;
    // expiry time, epoch milliseconds
    private long expire;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public long getExpire() {
        return expire;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }

    /**
     * A non-empty token that has not expired yet.
     */
    @JSONField(serialize = false)
    public boolean isTokenValid() {
        return token != null && token.length() > 0 && expire > System.currentTimeMillis();
    }
}
