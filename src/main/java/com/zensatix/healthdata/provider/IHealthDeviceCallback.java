package com.zensatix.healthdata.provider;

/**
 * Device callbacks: each message from the device, errors, and link state changes as the
 * ConnectionState numbers.
 */
public interface IHealthDeviceCallback {

    void onResponse(int responseType, byte[] data);

    void onErrorHappen(int errorCode, String message);

    void onDeviceConnectionStateChanged(int state);
}
