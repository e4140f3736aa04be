/*
 * Callbacks for a USB camera's lifecycle: connecting, disconnect, preview start, ongoing preview,
 * and failed reconnection.
 */
package com.drasano.idepstech.interfaces;

public interface IUsbCameraStateListener {

    /**
     * 准备连接
     */
    void onConnect();

    /**
     * 断开连接，包括异常断开
     */
    void onDisconnect();



    /**
     * 更新预览
     */
    void onPreviewStart();


    /**
     * 正在预览
     */
    void onPreviewing();

    /**
     * 重连失败，比如镜头坏了
     */
    void onReconnectedFailed();

}
