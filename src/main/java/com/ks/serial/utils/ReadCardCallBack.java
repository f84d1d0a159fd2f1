/*
 * Receives read events: a parsed card, progress, status text, and raw IC-card bytes.
 */
package com.ks.serial.utils;

/**
 * 读卡回调, 由调用方传给 SerialReadCore.init, 在主线程回调
 */
public interface ReadCardCallBack {
    void success(UserInfo userInfo);

    void readProgress(int progress);

    void connectStatus(String status);

    void icCardRead(byte[] data);
}
