/*
 * Listens for broadcast actions from the lamp side and logs which of six known actions arrived,
 * while the Respone enum maps single command bytes from the device to named types. The Handler
 * passed to the constructor is kept so that sendMessage can post a Message whose what field is the
 * byte value of a Respone.
 */
package com.pelvano.spiritlamp.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class DeviceResponeReceiver extends BroadcastReceiver {

	private static final String TAG = "DeviceResponeReceiver";

	/**
	 * 设备返回指令类型
	 *
	 */
	public enum Respone {
		
		CONNECT_LOST((byte) 0x02),//蓝牙连接断开
		
		TAKE_PICTURE((byte) 0x03),//拍照
	
		MUTE_CALL((byte) 0x04),//静音
		
		REJECT_CALL((byte) 0x05),//挂断
		
		FIND_PHONE((byte) 0x06),//找手机
		
		UNKNOWN((byte) 0xff)//未知
		;
		
		private byte value;
		
		private Respone(byte value)
		{
			this.value = value;
		}
		
		public byte getByte()
		{
			return value;
		}

		/**
		 * Scans values() in declaration order and returns the first constant whose byte equals
		 * data, so 0x04 gives MUTE_CALL and any unlisted byte, such as 0x01, gives UNKNOWN.
		 */
		public static Respone parseByte(byte data) {
			for(Respone type : Respone.values())
			{
				if (type.getByte() == data)
					return type;
			}
			return UNKNOWN;
		}
	}
	
	private Handler mHandler;

	/**
	 * onReceive compares the incoming action against these strings with equals, and CONNECTED,
	 * CONNECTING, DEVICE_POWER and SOS are not among the ones it tests.
	 */
	String BROADCAST_FIDN_PHONE 		= "com.vb10.findPhonefenda";
	String BROADCAST_STOP_FIND_PHONE	= "com.vb10.stopFindPhonefenda";
	String BROADCAST_MUTE_CALL			= "com.vb10.phone_call_mutefenda";
	String BROADCAST_REJECT_CALL		= "com.vb10.phone_call_rejectfenda";
	String BROADCAST_TAKE_PICTURE		= "com.vb10.photofenda";
	String BROADCAST_CONNECT_LOST		= "com.vb10.bluetooth.state.nonefenda";
	String BROADCAST_CONNECTED			= "com.vb10.bluetooth.state.connectedfenda";
	String BROADCAST_CONNECTING			= "com.vb10.bluetooth.state.connectingfenda";
	String BROADCAST_DEVICE_POWER		= "com.vb10.device_powerfenda";
	String BROADCAST_SOS				= "com.vb10.sosfenda";
	
	 public DeviceResponeReceiver(Handler handler) {
		mHandler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// An action that matches none of the six branches is ignored.
		if (action.equals(BROADCAST_CONNECT_LOST))
		{
			//蓝牙连接断开
			Log.d(TAG, "action == BroadcastConsts.BROADCAST_BLUETOOTH_STATE_NONE");
		}
		else if (action.equals(BROADCAST_FIDN_PHONE))
		{
			//找手机
			Log.d(TAG, "action == BroadcastConsts.BROADCAST_FIND_PHONE");
		}
		else if (action.equals(BROADCAST_MUTE_CALL))
		{
			//切断响铃
			Log.d(TAG, "action == BroadcastConsts.BROADCAST_PHONE_CALL_MUTE");
		}
		else if (action.equals(BROADCAST_REJECT_CALL))
		{
			//拒接来电
			Log.d(TAG, "action == BroadcastConsts.BROADCAST_PHONE_CALL_REJECT");
		}
		else if (action.equals(BROADCAST_TAKE_PICTURE))
		{
			//拍照
			Log.d(TAG, "action == BroadcastConsts.BROADCAST_TAKE_PICTURE_ACTION");
		}
		else if (action.equals(BROADCAST_STOP_FIND_PHONE))
		{
			//停止找手机
			Log.d(TAG, "action == BroadcastConsts.BROADCAST_STOP_FIND_PHONE");
		}
	}
	
	private void sendMessage(Respone respone) {
		// The byte widens to an int with its sign kept, so UNKNOWN's (byte) 0xff arrives as what =
		// -1 rather than 255.
		Message msg = mHandler.obtainMessage(respone.getByte());
		mHandler.sendMessage(msg);
	}

}
