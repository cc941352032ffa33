package com.zensatix.healthdata.provider;

import android.bluetooth.BluetoothDevice;

import com.zensatix.healthdata.entity.DeviceInfo;
import com.zensatix.healthdata.message.IMessage;

import java.util.List;

/**
 * Contract for one device link: connect and disconnect, callback registration, and commands sent
 * as messages, int arrays or raw bytes.
 */
public interface IHealthManager {

    /**
     * 创建连接
     * @param remoteDevice
     */
    void connect(BluetoothDevice remoteDevice);

    /**
     * 主动断开连接
     */
    void disconnect();

    /**
     * 取得连接状态
     * @return
     */
    int getConnectionState();

    /**
     * 注册连接变化回调
     * @param iHealthDeviceCallback
     */
    void register(IHealthDeviceCallback iHealthDeviceCallback);

    /**
     * 取消注册连接变化回调
     * @param iHealthDeviceCallback
     */
    void unregister(IHealthDeviceCallback iHealthDeviceCallback);

    /**
     * 发送指令操作
     * @param imsg
     */
    void sendCommand(IMessage imsg);

    /**
     * 发送批量指令
     * @param imsgList
     */
    void sendCommand(List<IMessage> imsgList);
    /**
     * 发送指令操作
     * @param cmd
     */
    void sendCommand(int[] cmd);

    /**
     * 发送指令操作
     * @param data
     */
    void sendCommand(byte[] data);


    /**
     * 发送指令操作
     * @param data
     * @param responseCallback
     */
    void sendCommand(byte[] data,IResponseCallback responseCallback);

    /**
     * 获取连接上的设备
     * @return
     */
    BluetoothDevice getConnectedDevice();

    void onDestroy();

    /**
     * Both queries return void, so any power or signal result can arrive only through the given
     * callback.
     */
    void getDevicePower(IDevicePowerCallBack iDevicePowerCallBack);

    void getRssiFromDevice(IRSSICallBack iRssiCallBack);

    DeviceInfo getDeviceInfo();
}
