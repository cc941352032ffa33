/*
 * Keeps a single process-wide connection state in static fields; callers set it with
 * setConnectionState and read it through the getters and the isConnected and isDisconnected tests.
 */
package com.pelvano.bluetooth.connection;

import android.bluetooth.BluetoothDevice;

import com.pelvano.bluetooth.utils.LogSDK;

public class XwConnection {
	private static final String TAG = "XwConnection";
	private static final boolean mDebug = true;
	public static final int STATE_NONE = 0; // we're doing nothing
	public static final int STATE_CONNECTING = 1; // now initiating an outgoing
													// connection
	public static final int STATE_DISCONNECTED = 2; // now disconnected.
	public static final int STATE_CONNECTED = 3; // now connected to a remote
													// device

	private static int mState;

	private static BluetoothDevice mConnectedDevice;

	static {
		LOG("XwConnection initialize.");
		mState = STATE_NONE;
		mConnectedDevice = null;
	}

	public static void setConnectionState(int state) {

		// Any int is stored; values outside the four states are only normalised later by
		// GetConnectionState.
		mState = state;
	}

	public static BluetoothDevice getConnectedDevice() {
		return mConnectedDevice;
	}

	public static int getConnectionState() {
		LOG("Connect_State: " + mState);
		return mState;
	}

	/**
	 * Unlike getConnectionState, this maps an unknown value back to STATE_NONE and stores it; for
	 * example, after setConnectionState(7) it returns 0 and mState becomes 0.
	 */
	public static int GetConnectionState() {
		LOG("Connect_State: " + mState);
		switch (mState) {
		case STATE_NONE:
			mState = STATE_NONE;
			break;
		case STATE_CONNECTING:
			mState = STATE_CONNECTING;
			break;
		case STATE_DISCONNECTED:
			mState = STATE_DISCONNECTED;
			break;
		case STATE_CONNECTED:
			mState = STATE_CONNECTED;
			break;
		default:
			mState = STATE_NONE;
		}
		return mState;
	}

	public static boolean isConnected() {
		return mState == STATE_CONNECTED;
	}

	public static boolean isDisconnected() {
		// STATE_CONNECTING counts as neither connected nor disconnected.
		return (mState == STATE_DISCONNECTED) || (mState == STATE_NONE);
	}

	/**
	 * Output is gated by the mDebug constant.
	 */
	private static void LOG(String content) {
		if (mDebug)
			LogSDK.i(TAG, content);
	}

}
