/*
 * Defines the scanning contract: check Bluetooth availability, start a scan that reports through
 * IScanListener callbacks, then stop it. Implementations decide when each callback fires. The
 * constructor takes a Context but keeps nothing.
 */
package com.pelvano.bluetooth.scan;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * description:蓝牙扫描的抽象类，在进行蓝牙连接前，
 * 应先判断蓝牙的可用性并执行扫描
 */
public abstract class DeviceScan {
    /**
     * Package-private, so only classes in this package can subclass it.
     */
    DeviceScan(Context context) {

    }

    public interface IScanListener {
        /**
         * description:扫描到新设备
         */
        void OnScanNewDevice(BluetoothDevice device, String name, int RSSI);

        /**
         * description:扫描中不能重复调用扫描
         */
        void OnScanning();

        /**
         * description:扫描结束
         */
        void OnScanEnd();

        /**
         * description:调用扫描方法但并未扫描到设备
         */
        void OnScanNoDevice();

        /**
         * description:调用停止扫描方法后回调
         */
        void OnStopScanByHuman();
    }

    /**
     * description:检测设备蓝牙可用性
     */
    public abstract boolean isBluetoothValid();

    /**
     * description:蓝牙扫描方法：
     * 需要传入结果回调接口
     */
    public abstract void scanDevice(IScanListener listener);

    public abstract void stopScanDevice();

}
