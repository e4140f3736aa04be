/*
 * Holds a registration request. It stores the supplied email, plus the app name, app version,
 * system version, model and language copied from GlobalState and the current time. Fields are
 * fixed at construction unless a setter replaces them. toString renders the object as JSON with
 * fastjson.
 */
package com.drasano.http.user.data;

import com.alibaba.fastjson.JSONObject;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.FormatUtil;

import java.io.Serializable;

public class SendRegisterData implements Serializable {

    //邮箱
    private String email;
    //APP名称
    private String app_name;
    //APK版本号
    private String app_version;
    //注册时间（系统自身当前时间）
    private String reg_time;
    //手机系统版本号
    private String target_version;
    //设备型号
    private String target_model;
    //系统语言
    private int target_language;

    /**
     * Every value except email is a snapshot of GlobalState at this moment, and later changes
     * there do not update the object. The email is stored as given, with no check for null or
     * format.
     */
    public SendRegisterData(String email) {
        this.email = email;
        app_name = GlobalState.appName;
        app_version = GlobalState.appVersion;
        target_version = GlobalState.systemVersion;
        target_model = GlobalState.systemModel;
        // target_language is an int taken straight from GlobalState.systemLanguage, while the
        // version and model fields are strings.
        target_language = GlobalState.systemLanguage;
        // reg_time is formatted by FormatUtil from the current time, so it records when the object
        // was created.
        reg_time = FormatUtil.formatCurDateTime();
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getApp_version() {
        return app_version;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public String getReg_time() {
        return reg_time;
    }

    public void setReg_time(String reg_time) {
        this.reg_time = reg_time;
    }

    public String getTarget_model() {
        return target_model;
    }

    public void setTarget_model(String target_model) {
        this.target_model = target_model;
    }

    public String getTarget_version() {
        return target_version;
    }

    public void setTarget_version(String target_version) {
        this.target_version = target_version;
    }

    public int getTarget_language() {
        return target_language;
    }

    public void setTarget_language(int target_language) {
        this.target_language = target_language;
    }

    @Override
    public String toString() {
        // fastjson serializes through the getters and, with its default settings, leaves out
        // fields whose value is null.
        return JSONObject.toJSONString(this);
    }

}
