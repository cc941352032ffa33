/*
 * Runs a time-limited Bluetooth LE scan through the older BluetoothAdapter.startLeScan API and
 * passes each advertiser whose name contains the constructor's name to an IScanListener.
 * isBluetoothValid must run first and return true, because only it assigns the adapter that
 * scanDevice and stopScanDevice use. scanDevice starts the scan and posts a 20-second timeout on a
 * Handler. That timeout, stopScanDevice and the scan callback share isScanning, mac and the
 * address set.
 */
package com.pelvano.bluetooth.scan;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.pelvano.spiritlamp.scan.ScannerServiceParser;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 用于扫描蓝牙的工具类
 *
 */
public class BleDeviceScan extends DeviceScan {

    public static final String DFU_NAME = "VB10 Dfu";
    public static final String OTA_NAME = "VB10_OTA";

    /**
     * Each instance keeps the name filter that it was created with.
     */
    private String DEFAULT_NAME = "VB10 Dfu";
    private String DEVICE_NAME = "VB10 Dfu";
    private static final int SCAN_PERIOD = 20000;

    private IScanListener scanListener;
    private BluetoothAdapter mAdapter;
    /**
     * The threshold is compared with a strict greater-than; -200 dBm lets any real reading
     * through, and scanDevice resets it on each run.
     */
    private int RSSI = -200;
    /**
     * Address of the last device reported, so one advertiser seen several times in a row is
     * reported once; with the sequence A, B, A, device A is reported a second time.
     */
    private String mac = "";
    /**
     * Addresses matched in the current run; at timeout an empty set leads to OnScanNoDevice, and
     * any other set to OnScanEnd.
     */
    private Set<String> mDeviceAddress = Collections.synchronizedSet(new HashSet<String>());
    private boolean isScanning = false;
    /**
     * new Handler() binds to the Looper of the creating thread, so the timeout runs there, and an
     * instance must be created on a thread that has a Looper.
     */
    private Handler handler = new Handler();
    private Context mcContext;


    public BleDeviceScan(Context context, String deviceName) {
        super(context);
        this.mcContext = context;
        DEFAULT_NAME = deviceName;
        DEVICE_NAME = deviceName;
    }

    @Override
    @SuppressLint("NewApi")
    public boolean isBluetoothValid() {
        boolean isValid = false;
        //判断系统是否支持蓝牙4.0
        if (Build.VERSION.SDK_INT > 17 && mcContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            BluetoothManager bManager = (BluetoothManager) mcContext.getSystemService(Context.BLUETOOTH_SERVICE);
            this.mAdapter = bManager.getAdapter();
            if (mAdapter != null) {
                isValid = true;
            }
        }
        return isValid;
    }

    @Override
    @SuppressLint("NewApi")
    public void scanDevice(IScanListener scanListener) {
        this.scanListener = scanListener;
        // These resets run before the isScanning check, so a repeated call during a scan also
        // empties the matches gathered so far.
        RSSI = -200;
        mDeviceAddress.clear();
        if (scanListener != null) {
            // A second call while scanning only reports OnScanning, but its listener has already
            // replaced the earlier one for all later callbacks.
            if (isScanning) {
                scanListener.OnScanning();
            } else {
                //20秒后停止扫描
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped when stopScanDevice has already ended the scan; the callback
                        // reads the current listener field, which can differ from the one passed
                        // in.
                        if (isScanning) {
                            mAdapter.stopLeScan(mLeScanCallback);
                            isScanning = false;
                            //没有扫描到，需要提示用户
                            if (mDeviceAddress.size() == 0) {
                                if (BleDeviceScan.this.scanListener != null) {
                                    BleDeviceScan.this.scanListener.OnScanNoDevice();
                                }
                            } else {
                                if (BleDeviceScan.this.scanListener != null) {
                                    BleDeviceScan.this.scanListener.OnScanEnd();
                                }
                            }

                            mDeviceAddress.clear();
                        }
                    }
                }, SCAN_PERIOD);
                // Cleared before the scan starts, so the last device of an earlier run is reported
                // again if it is the first match now.
                mac = "";
                mAdapter.startLeScan(mLeScanCallback);
                isScanning = true;
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void stopScanDevice() {
        if (scanListener != null) {
            if (isScanning) {
                Log.e("G", "----------------stopScanDevice() ----------------------");
                mAdapter.stopLeScan(mLeScanCallback);
            }
            // State and the pending timeout are cleared and OnStopScanByHuman sent only once
            // scanDevice has set a listener; otherwise this does nothing.
            handler.removeCallbacksAndMessages(null);
            mDeviceAddress.clear();
            isScanning = false;
            // Sent even when no scan is running, for example after the timeout has already fired.
            scanListener.OnStopScanByHuman();
        }

    }

    @SuppressLint("NewApi")
    BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            Log.d("BleDeviceScan1", "name: " + device.getName() + ", mac: " + device.getAddress()+", Rssi: "+rssi);
            Log.i("LeScanCallback", "length: " + scanRecord.length);
            String tempName = device.getName();
            if (tempName == null) {
                // When the system has no cached name, the advertised name is parsed from the raw
                // scan record instead.
                tempName = ScannerServiceParser.decodeDeviceName(scanRecord);
            }

            // 跟需要的设备名相匹配
            if (tempName != null && tempName.contains(DEVICE_NAME) && rssi > RSSI && !mac.equals(device.getAddress())) {
                mac = device.getAddress();
                mDeviceAddress.add(mac);
                Log.d("BleDeviceScan3", "name: " + tempName + ", mac: " + device.getAddress() + ", rssi: " + rssi);
                String name = tempName;
                // 可能会出现null
                if (name == null || name.equals("")) {
                    name = DEFAULT_NAME;
                }

                if (BleDeviceScan.this.scanListener != null) {
                    BleDeviceScan.this.scanListener.OnScanNewDevice(device, name, rssi);
                }
            }
        }
    };

}
