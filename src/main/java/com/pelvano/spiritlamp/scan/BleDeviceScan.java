/*
 * Scans for Bluetooth LE devices with BluetoothAdapter.startLeScan and reports each device whose
 * name contains "Elfy" to an IScanListener, at most once per address per scan. The name comes from
 * BluetoothDevice or, when that is null, from the advertisement bytes via
 * ScannerServiceParser.decodeDeviceName. mAdapter is assigned only in isBluetoothValid, so that
 * check must return true before scanDevice runs. A scan ends either by the timeout posted for
 * SCAN_PERIOD, which reports OnScanNoDevice or OnScanEnd, or by stopScanDevice. isScanning, the
 * reported-address set and the listener are shared by the callback, the timeout and both methods.
 */
package com.pelvano.spiritlamp.scan;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BleDeviceScan extends DeviceScan {

    private BluetoothAdapter mAdapter;

    private static final String DEVICE_NAME = "VB10";
    private static final String DEFAULT_NAME = "VB10";

    private IScanListener scanListener;

    private Context mcContext;
    private static final int SCAN_PERIOD = 8000;

    private int RSSI = -200;
    private String mac = "";

    /**
     * Addresses already reported in the current scan; it also decides the timeout outcome, since
     * an empty set means nothing matched.
     */
    private Set<String> mDeviceAddress = Collections.synchronizedSet(new HashSet<String>());
    private boolean isScanning = false;
    /**
     * Created without a Looper argument, so it binds to the thread that constructs this object and
     * the timeout runs there.
     */
    private Handler handler = new Handler();

    /**
     * The handle argument only goes to the superclass constructor, which ignores it; timeouts use
     * the handler field instead.
     */
    public BleDeviceScan(Context context, Handler handle) {
        super(context, handle);
        mcContext = context;
    }

    @Override
    @SuppressLint("NewApi")
    public boolean isBluetoothValid() {
        boolean isValid = false;
        // API 17 and below have no BLE scan API, so the answer is false without touching the
        // adapter.
        if (Build.VERSION.SDK_INT <= 17) {
            return isValid;
        } else {
            if (!mcContext.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH_LE)) { // 检查Android 4.3+设备是否支持BLE
                return isValid;
            }
            final BluetoothManager bManager = (BluetoothManager) mcContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mAdapter = bManager.getAdapter();
            if (mAdapter != null) {
                isValid = true;
            }
            return isValid;
        }
    }

    @SuppressLint("NewApi")
    BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,byte[] scanRecord) {

            Log.d("BleDeviceScan1", "name: " + device.getName() + ", mac: "+ device.getAddress() + ", Rssi: " + rssi);
            Log.i("LeScanCallback", "length: " + scanRecord.length);

            String deviceName = device.getName();
            if (deviceName == null) {
                // 名称为空时从广播数据中解析
                deviceName = ScannerServiceParser.decodeDeviceName(scanRecord);
            }
            // 名称包含Elfy才认为找到了设备
            if (deviceName != null && deviceName.contains("Elfy")) {

                // LE scans report the same device repeatedly; this check turns those reports into
                // one OnScanNewDevice per address per scan.
                if(!mDeviceAddress.contains(device.getAddress())){

                    mac = device.getAddress();

                    Log.d("BleDeviceScan3", "name: " + deviceName + ", mac: "+ device.getAddress() + ", rssi: " + rssi );

                    mDeviceAddress.add(device.getAddress());
                        String name = deviceName;
                        if(name == null || name.equals(""))
                            name = DEFAULT_NAME;
                        if(scanListener != null)
                            scanListener.OnScanNewDevice(device, name, rssi);

                }

            }
        }
    };

    @Override
    @SuppressLint("NewApi")
    public void scanDevice(IScanListener scanListener) {
        this.scanListener = scanListener;
        RSSI = -200;
        mDeviceAddress.clear();
        if (this.scanListener != null) {

            // A second call during a scan starts nothing new. The listener is replaced and told
            // OnScanning, and the earlier timeout still fires on schedule and reports to the new
            // listener. Because the set was just cleared, devices already reported will be
            // reported again.
            if (isScanning) {
                scanListener.OnScanning();
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This is false when stopScanDevice ran first, so a stopped scan never
                        // gets a second end callback.
                        if (isScanning) {
                            mAdapter.stopLeScan(mLeScanCallback);
                            isScanning = false;
                            if (mDeviceAddress.size() == 0) {
                                if (BleDeviceScan.this.scanListener != null)
                                    BleDeviceScan.this.scanListener.OnScanNoDevice();
                            } else {
                                if (BleDeviceScan.this.scanListener != null)
                                    BleDeviceScan.this.scanListener.OnScanEnd();
                            }
                            mDeviceAddress.clear();
                        }
                    }
                }, SCAN_PERIOD);
                mac = "";
                mAdapter.startLeScan(mLeScanCallback);
                isScanning = true;
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void stopScanDevice() {
        // Does nothing before the first scanDevice call. After that, OnStopScanByHuman fires even
        // when no scan is running, and a pending timeout is dropped.
        if (scanListener != null) {
            if (isScanning) {
                mAdapter.stopLeScan(mLeScanCallback);
            }
            handler.removeCallbacksAndMessages(null);
            mDeviceAddress.clear();
            isScanning = false;
            scanListener.OnStopScanByHuman();
        }
    }

}
