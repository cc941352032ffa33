/*
 * Builds the app's scanner; the switch tests a constant, so every call returns a new BleDeviceScan
 * for the given context and handler.
 */
package com.pelvano.spiritlamp.scan;

import android.content.Context;
import android.os.Handler;

public class DeviceScanFactory {

	final static int VB10_ID = 1001;
	public static DeviceScan creatDeviceScan(Context mcContext,Handler handler){
		DeviceScan deviceScan;
		switch (VB10_ID) {
		case VB10_ID:
			deviceScan = new BleDeviceScan(mcContext,handler);
			break;
		default:
			deviceScan = new BleDeviceScan(mcContext,handler);
			break;
		}
		return deviceScan;
	}
}
