/*
 * Implements IHealthManager by forwarding every call to the YimiService singleton fetched in the
 * constructor. Connection calls go to its BleconnectionManager, callbacks join its shared callback
 * set, and every sendCommand form ends in YimiService.sendMessage. Calls that expect an answer
 * first park their listener in the HandleMessageUtils singleton and only then send, so the
 * listener is in place before the reply comes back. The connected-device and device-info queries
 * read the service's mConnectedDevice, which is null while no link is up.
 */
package com.pelvano.bluetooth.service;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zensatix.healthdata.entity.DeviceInfo;
import com.zensatix.healthdata.message.IMessage;
import com.zensatix.healthdata.provider.IDevicePowerCallBack;
import com.zensatix.healthdata.provider.IHealthDeviceCallback;
import com.zensatix.healthdata.provider.IHealthManager;
import com.zensatix.healthdata.provider.IRSSICallBack;
import com.zensatix.healthdata.provider.IResponseCallback;
import com.pelvano.bluetooth.command.YimiCommand;
import com.pelvano.bluetooth.connection.XwConnection;
import com.pelvano.bluetooth.entity.YimiDeviceInfo;
import com.pelvano.bluetooth.utils.HandleMessageUtils;

import java.util.List;

/**
 * IHealthManager of the lamp, every call joined through YimiService.
 */
public class YimiHealthManager implements IHealthManager {

    private YimiService mService;

    public YimiHealthManager(Context context) {
        // getInstance keeps one service per process, so several managers share one link, one
        // callback set and one device; after onDestroy the next manager builds a fresh service.
        mService = YimiService.getInstance(context);
    }

    @Override
    public void connect(BluetoothDevice remoteDevice) {
        mService.mBleconnectionManager.connect(remoteDevice);
    }

    @Override
    public void disconnect() {
        mService.mBleconnectionManager.disconnect();
    }

    @Override
    public int getConnectionState() {
        // Read statically from XwConnection rather than from the service; the tests see 3 once
        // connected and 0 after a user disconnect.
        return XwConnection.getConnectionState();
    }

    @Override
    public void register(IHealthDeviceCallback iHealthDeviceCallback) {
        // The set is copy-on-write, so registering the same callback twice keeps a single entry.
        mService.mCallbacks.add(iHealthDeviceCallback);
    }

    @Override
    public void unregister(IHealthDeviceCallback iHealthDeviceCallback) {
        mService.mCallbacks.remove(iHealthDeviceCallback);
    }

    @Override
    public void sendCommand(IMessage imsg) {
        mService.sendMessage(imsg.getBytes());
    }

    @Override
    public void sendCommand(List<IMessage> imsgList) {
        for (IMessage imsg : imsgList) {
            // Each message is sent on its own, in list order; an empty list sends nothing.
            sendCommand(imsg);
        }
    }

    @Override
    public void sendCommand(int[] cmd) {
        byte[] data = new byte[cmd.length];
        for (int i = 0; i < cmd.length; i++) {
            // The cast keeps the low 8 bits, so 0xaa is sent as the byte aa, and 0x1aa would be
            // too.
            data[i] = (byte) cmd[i];
        }
        sendCommand(data);
    }

    @Override
    public void sendCommand(byte[] data) {
        mService.sendMessage(data);
    }

    @Override
    public void sendCommand(byte[] data, IResponseCallback responseCallback) {
        // Stored before the write so that the lamp's answer finds the listener already set.
        HandleMessageUtils.getInstance().setOnResponseCallbackListner(responseCallback);
        sendCommand(data);
    }

    @Override
    public BluetoothDevice getConnectedDevice() {
        return mService.mConnectedDevice;
    }

    @Override
    public void onDestroy() {
        mService.onDestroy();
    }

    @Override
    public void getDevicePower(IDevicePowerCallBack iDevicePowerCallBack) {
        HandleMessageUtils.getInstance().setOnDevicePowerListner(iDevicePowerCallBack);
        YimiCommand.sendGetDeviceBattery();
    }

    @Override
    public void getRssiFromDevice(IRSSICallBack iRssiCallBack) {
        mService.mBleconnectionManager.readRssiValue(iRssiCallBack);
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        // A new object on each call; only the MAC is filled in, and it stays unset while no device
        // is connected.
        YimiDeviceInfo deviceInfo = new YimiDeviceInfo();
        if (mService.mConnectedDevice != null) {
            deviceInfo.setMac(mService.mConnectedDevice.getAddress());
        }
        return deviceInfo;
    }
}
