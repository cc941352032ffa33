package com.zensatix.healthdata.provider;

public interface IResponseCallback {

    /**
     * @param data 设备返回的整条消息
     */
    void onResponse(byte[] data);
}
