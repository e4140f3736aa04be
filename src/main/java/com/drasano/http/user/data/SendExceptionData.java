/*
 * Builds an error report from an error code and an optional file path, filling the app, device and
 * time fields from global state when the object is created. The file's MD5 is computed once, in
 * the constructor. toMap turns the fields into string pairs, and toString turns the object into
 * JSON.
 */
package com.drasano.http.user.data;

import com.alibaba.fastjson.JSONObject;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.FormatUtil;
import com.torrelin.baselib.utils.Md5Util;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

public class SendExceptionData implements Serializable {

    //注册ID
    private String reg_id;
    //APP名称
    private String app_name;
    //APK版本号
    private String app_version;
    //异常数据传入系统的时间（系统自身当前时间）
    private String in_time;
    //异常设备型号
    private String target_model;
    //手机系统版本号
    private String target_version;
    //异常包的md5值，如果为null则传入“NULL”
    private String error_file_md5;
    //错误码
    private int error_code;

    //错误文件的路径，用于获取MD5值生成错误上报数据
    public SendExceptionData(int errorCode, String errorFilePath) {
        // reg_id is read from SPHelper when the object is built, so a later change to that ID does
        // not reach this object.
        reg_id = SPHelper.getInstance().getID();
        app_name = GlobalState.appName;
        app_version = GlobalState.appVersion;
        // The timestamp marks when the object was built, not when the report is sent.
        in_time = FormatUtil.formatCurDateTime();
        target_version = GlobalState.systemVersion;
        target_model = GlobalState.systemModel;
        // The literal "NULL" stays when the path is null or the file does not exist.
        error_file_md5 = "NULL";
        error_code = errorCode;

        if (errorFilePath != null) {
            File file = new File(errorFilePath);
            if (file.exists()) {
                // A failed hash keeps the "NULL" default.
                String md5 = Md5Util.getFileMd5(file);
                if (md5 != null)
                    error_file_md5 = md5;
            }
        }
    }

    public String getReg_id() {
        return reg_id;
    }

    public void setReg_id(String reg_id) {
        this.reg_id = reg_id;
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

    public String getIn_time() {
        return in_time;
    }

    public void setIn_time(String in_time) {
        this.in_time = in_time;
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

    public String getError_file_md5() {
        return error_file_md5;
    }

    public void setError_file_md5(String error_file_md5) {
        this.error_file_md5 = error_file_md5;
    }

    public int getError_code() {
        return error_code;
    }

    public void setError_code(int error_code) {
        this.error_code = error_code;
    }

    /**
     * Keys match the field names. error_code becomes its decimal text, so 404 becomes "404",
     * because every value in the map is a String.
     */
    public HashMap<String, String> toMap() {
        HashMap<String, String> map = new HashMap<>();
        map.put("reg_id", reg_id);
        map.put("app_name", app_name);
        map.put("app_version", app_version);
        map.put("in_time", in_time);
        map.put("target_model", target_model);
        map.put("target_version", target_version);
        map.put("error_file_md5", error_file_md5);
        map.put("error_code", error_code + "");
        return map;
    }

    @Override
    public String toString() {
        // fastjson serializes through the public getters, so the JSON keys follow the getter names
        // rather than the map built by toMap.
        return JSONObject.toJSONString(this);
    }

}
