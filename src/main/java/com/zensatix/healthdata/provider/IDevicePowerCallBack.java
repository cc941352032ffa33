/*
 * Callback handed a single integer power reading from the device.
 */
package com.zensatix.healthdata.provider;

public interface IDevicePowerCallBack {

    /**
     * @param power 设备电量
     */
    void onDevicePowerReceived(int power);
}
