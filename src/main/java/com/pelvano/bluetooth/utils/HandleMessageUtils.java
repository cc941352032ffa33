/*
 * Routes each decoded device response through one shared instance: handleBleMessage passes it to
 * handleSyncDataMessage, which hands the raw frame bytes to the response listener and then acts on
 * the message type. Find-phone start and stop become broadcasts sent through the stored Context,
 * and a battery reply goes to the power callback. Callers set the context and listeners through
 * the setters before messages arrive; any that is still null is skipped.
 */
package com.pelvano.bluetooth.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.zensatix.healthdata.provider.IDevicePowerCallBack;
import com.zensatix.healthdata.provider.IHealthDeviceCallback;
import com.zensatix.healthdata.provider.IResponseCallback;
import com.pelvano.bluetooth.message.XResponse;
import com.pelvano.bluetooth.message.YimiMessageType;

public class HandleMessageUtils {
	private static final boolean mDebug = true;
	private static final String TAG = "HandleMessageUtils";
	private static HandleMessageUtils mInstance = null;
	private IDevicePowerCallBack mIDevicePowerCallBack;
	private Context mContext;
	private IResponseCallback mResponseCallback;


	private int btVersionCount = 0;

	private int mHeight = 170;
	private int mWeight = 60;

	/**
	 * Creates the instance on first call and returns that same object afterwards, so listeners set
	 * once are seen by every caller.
	 */
	public static HandleMessageUtils getInstance() {
		if (mInstance == null) {
			mInstance = new HandleMessageUtils();
		}

		return mInstance;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void setOnDevicePowerListner(IDevicePowerCallBack iDevicePowerCallBack) {
		mIDevicePowerCallBack = iDevicePowerCallBack;
	}

	public void setOnResponseCallbackListner(IResponseCallback callBack) {
		mResponseCallback = callBack;
	}

	/**
	 * Delegates entirely to handleSyncDataMessage and discards its boolean result.
	 */
	public void handleBleMessage(IHealthDeviceCallback callback, XResponse response) {
		handleSyncDataMessage(response);
	}

	@SuppressLint("NewApi")
	private boolean handleSyncDataMessage(XResponse response) {
		boolean handle_flag = false;
		YimiMessageType type = response.getType();
		byte[] byteValue = response.getMessageBuffer().array();

		// Runs before the type switch, so the listener receives the bytes of every message,
		// including types that fall to default.
		if (mResponseCallback != null) {
			mResponseCallback.onResponse(byteValue);
		}
		switch (type) {
			case FIND_PHONE:
				if (mContext != null) {
					LogSDK.e(TAG,"---FIND_PHONE ---");
					Intent findPhoneIntent = new Intent("com.vb10.findPhonefenda");
					// The two-argument sendBroadcast delivers only to receivers holding the named
					// permission.
					mContext.sendBroadcast(findPhoneIntent, "com.lenovo.vb10.premission");
				} else {
					LogSDK.e(TAG,"---FIND_PHONE but mConnext == null ---");
				}
				break;
			case STOP_FIND_PHONE:
				if (mContext != null) {
					LogSDK.e(TAG,"---STOP_FIND_PHONE ---");
					Intent findPhoneIntent = new Intent("com.vb10.stopFindPhonefenda");
					mContext.sendBroadcast(findPhoneIntent, "com.lenovo.vb10.premission");
				} else {
					LogSDK.e(TAG,"---STOP_FIND_PHONE but mConnext == null ---");
				}
				break;
			case RESPOND_BATTERY_LEVER:
				// Frame is header, type, reserved, then the body; the level is the first body byte.
				if (mIDevicePowerCallBack != null) {
					// Masking turns the signed byte into 0..255; for example, a raw byte of -56 is
					// reported as 200.
					mIDevicePowerCallBack.onDevicePowerReceived(byteValue[3] & 0xff);
				}
				break;
			default:
				break;
		}
		return handle_flag;
	}

}
