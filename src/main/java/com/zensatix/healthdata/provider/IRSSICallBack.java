/*
 * Callback handed a single signal strength reading, such as -55.
 */
package com.zensatix.healthdata.provider;

public interface IRSSICallBack {

    void onRssiReceived(int rssi);
}
