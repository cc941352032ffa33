/*
 * Contract for a device scanner: check BLE support, start a scan that reports through
 * IScanListener callbacks, and stop it; the constructor ignores both arguments.
 */
package com.pelvano.spiritlamp.scan;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

public abstract class DeviceScan {
	
	DeviceScan(Context mcContext, Handler handler) {
		
	}
	public abstract boolean isBluetoothValid();
	public abstract void scanDevice(IScanListener scanListener);
	public abstract void stopScanDevice();
	public interface IScanListener {
		void OnScanEnd();
		void OnScanNoDevice();
		void OnStopScanByHuman();
		void OnScanNewDevice(BluetoothDevice device,String name, int rssi);
		void OnScanning();
	}

}
