/*
 * Runs a timed Bluetooth LE scan through the platform adapter and reports the outcome to a Handler
 * as SCAN_DEVICE_SUCCESS or SCAN_DEVICE_FAIL messages. startLeScan registers the shared callback
 * and posts a delayed stop. In NORMAL_SCAN mode the callback looks for the MAC given to
 * setBondedMacAddress and stops early on a match. scanState links the two paths: the stop sends a
 * failure message only when no match has set it to success.
 */
package com.pelvano.bluetooth.connection;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import com.pelvano.bluetooth.utils.LogSDK;

public class BleScanner {

	public static final int SCAN_DEVICE_SUCCESS = 101;
	public static final int SCAN_DEVICE_FAIL = 102;

	public enum Scan_Type {
		DFU_SCAN, ST_SCAN,NORMAL_SCAN
	}

	private static final int SCAN_DURATION = 30 * 1000;

	private static final String TAG = "BleScanner";
	
	private static final String DFU__DEFAULT_HEAD_ADDRESS = "CF";

	private BluetoothAdapter mAdapter;
	private boolean isScanning = false;
	private boolean isCustomUUIDScan = false;
	/**
	 * Built on the thread that creates the scanner, so that thread needs a Looper; the constructor
	 * replaces it when a handler is given.
	 */
	private Handler handler = new Handler();

	private String bondedMacAddress;

	private int scanState = 0;
	private boolean mScanResultFlag = true;
	private Scan_Type scan_Type;

	public void setBondedMacAddress(String macString) {
		bondedMacAddress = macString;
	}

	@SuppressLint("NewApi")
	public BleScanner(Context context, Handler handler, Scan_Type scan_Type) {
		BluetoothManager mBluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		// When the manager is missing, mAdapter, scan_Type and the given handler stay unset, so
		// startLeScan returns without scanning.
		if (mBluetoothManager == null) {
			LogSDK.e(TAG, "This device doesn't suppor BLE.");
		} else {
			mAdapter = mBluetoothManager.getAdapter();
			if (mAdapter == null) {
				LogSDK.e(TAG, "This device doesn't suppor BLE.");
			}
			if (handler != null) {
				this.handler = handler;
			}
			this.scan_Type = scan_Type;
		}

	}

	@SuppressLint("NewApi")
	public void startLeScan(int duration) {
		isCustomUUIDScan = true;
		// A call while a scan is running is ignored and posts no extra stop.
		if (mAdapter == null || isScanning) {
			return;
		}
		if (isCustomUUIDScan) {
			LogSDK.e(TAG, "scaning");
			mAdapter.startLeScan(leScanCallback);
		}
		isScanning = true;
		// Failure is assumed until the callback finds the bonded device.
		scanState = SCAN_DEVICE_FAIL;
		// stop the scan once the duration has elapsed
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				stopLeScan();
			}
		}, duration);

	}

	@SuppressLint("NewApi")
	void stopLeScan() {
		if (isScanning) {
			LogSDK.i(TAG, "stop scan");
			mAdapter.stopLeScan(leScanCallback);
			isScanning = false;
			// Skipped after a match so the target gets only the success message, not both.
			if (scanState != SCAN_DEVICE_SUCCESS) {
				handler.obtainMessage(SCAN_DEVICE_FAIL).sendToTarget();
			}
		}

	}

	@SuppressLint("NewApi")
	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@SuppressLint("DefaultLocale")
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Other scan types and non-matching devices fall through with no action; the MAC
			// comparison is exact and case-sensitive.
			if (scan_Type == Scan_Type.NORMAL_SCAN) {
				if (device == null || bondedMacAddress == null) {
					return;
				}
				String mac = device.getAddress();
				if ((bondedMacAddress.equals(mac))) {
					LogSDK.i(TAG, "Normal scan success.");
					scanState = SCAN_DEVICE_SUCCESS;
					stopLeScan();
					handler.obtainMessage(SCAN_DEVICE_SUCCESS).sendToTarget();
					return;
				}
				return;
			} 
		}
	};
}
