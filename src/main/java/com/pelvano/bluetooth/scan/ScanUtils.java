/*
 * Waits for a device to appear in DFU or OTA mode and hands the first acceptable one to an
 * OnReadyListener, or calls onTimeOut when the scan finds none. All state lives in static fields,
 * so only one wait is in effect at a time, and a new waitFor call replaces the listener and mode
 * of any earlier one. Each wait builds a new BleDeviceScan filtered on DFU_NAME or OTA_NAME. No
 * callback is made when the listener is null or Bluetooth LE is unavailable.
 */
package com.pelvano.bluetooth.scan;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.pelvano.bluetooth.utils.SharePreferencesUtils;

public class ScanUtils {

    private static String DFU_FLAG = "dfu_upgrate";
    private static String OTA_FLAG = "ota_upgrate";
    private static String upgateFlag = null;
    private static Context mContext;
    private static OnReadyListener mlistener;

    public static void waitForDFU(Context context, OnReadyListener listener) {
        if (listener != null) {
            mlistener = listener;
            upgateFlag = DFU_FLAG;
            // The application context is kept because compareDevice reads preferences later, after
            // this call has returned.
            mContext = context.getApplicationContext();
            startCheckEnble(context, BleDeviceScan.DFU_NAME);
        }
    }

    public static void waitForOTA(Context context, OnReadyListener listener) {
        if (listener != null) {
            mlistener = listener;
            upgateFlag = OTA_FLAG;
            mContext = context.getApplicationContext();
            startCheckEnble(context, BleDeviceScan.OTA_NAME);
        }
    }


    static boolean hasDevice = false;

    private static void startCheckEnble(Context context, String deviceType) {
        // Reset on each wait so OnScanEnd can tell whether this run accepted a device.
        hasDevice = false;
        final BleDeviceScan bleDeviceScan = new BleDeviceScan(context, deviceType);
        if (bleDeviceScan.isBluetoothValid()) {
            // 开始搜索设备
            bleDeviceScan.scanDevice(new DeviceScan.IScanListener() {

                @Override
                public void OnStopScanByHuman() {
                }


                @Override
                public void OnScanning() {
                }

                @Override
                public void OnScanNoDevice() {
                    if (mlistener != null) {
                        mlistener.onTimeOut();
                    }
                }

                @Override
                public void OnScanNewDevice(final BluetoothDevice device, final String name, int RSSI) {
                    if (mlistener != null) {
                        // stopScanDevice runs before onReadyGo and cancels the 20-second timeout,
                        // so no onTimeOut can follow; it also triggers the empty
                        // OnStopScanByHuman.
                        if (compareDevice(device.getAddress(), null)) {
                            hasDevice = true;
                            bleDeviceScan.stopScanDevice();
                            mlistener.onReadyGo(device);
                        }
                    }
                }

                @Override
                public void OnScanEnd() {
                    if (mlistener != null) {
                        // Reached when devices matched the name but none passed compareDevice, for
                        // example an OTA device whose address differs from the stored one.
                        if (!hasDevice) {
                            mlistener.onTimeOut();
                        }
                    }
                }
            });

        }
    }

    private static boolean compareDevice(String deviceAddress, String deviceName) {
        boolean isDevice = true;
        // DFU mode accepts any address; in OTA mode the address must equal the MAC saved in
        // preferences, so an OTA wait depends on an address saved earlier, and upgateFlag must
        // already have been set by a waitFor call.
        if (!upgateFlag.equals(DFU_FLAG)) {
            String devAddress = SharePreferencesUtils.getString(mContext, SharePreferencesUtils.MAC);
            if (!devAddress.equals(deviceAddress)) {
                isDevice = false;
            }
        }

        return isDevice;
    }

    public interface OnReadyListener {
        void onReadyGo(BluetoothDevice device);

        void onTimeOut();

    }


}
