/*
 * Keeps one Bluetooth Low Energy GATT link to a device. connect() saves the target and starts a
 * BleScanner scan. The scanner's result message makes bleScanHandler open the GATT connection and
 * arm a timeout alarm. MyBluetoothGattCallback then drives the link: a connected state starts
 * service discovery, successful discovery reports the link as connected, and any failure or
 * disconnect reports state none and closes the GATT object. Characteristic writes and notification
 * enables pass through a queue so that only one GATT operation is in flight, and each completion
 * callback starts the next one. When auto-reconnect is configured, AlarmManager broadcasts drive
 * connect timeouts and retries whose delay grows with the retry count.
 */
package com.pelvano.bluetooth.connection;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;

import com.zensatix.healthdata.message.IMessage;
import com.zensatix.healthdata.provider.IRSSICallBack;
import com.pelvano.bluetooth.gattattributes.GattCharacteristic;
import com.pelvano.bluetooth.gattattributes.GattDescriptor;
import com.pelvano.bluetooth.gattattributes.GattService;
import com.pelvano.bluetooth.utils.CommUtil;
import com.pelvano.bluetooth.utils.LogSDK;
import com.pelvano.bluetooth.utils.SdkUtils;
import com.pelvano.bluetooth.utils.YimiSDKConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * Holds at most one BluetoothGatt, in mBluetoothGatt. isConnected and the alarm receiver read the
 * shared state in XwConnection, while mBlueStatus keeps the last state this instance reported, so
 * repeated reports don't notify twice.
 */
public class BleconnectionManager implements ConnectionManager {
	private static final String			 TAG              				 = "BluetoothGatt";
	private static final boolean		 mDebug              				 = true;
	/**
	 * Handler message codes. This class only ever sends 3 (notification data, to mHandler), 6
	 * (notification data, to the static fragment handler) and 7 (finished writes, to that same
	 * handler).
	 */
	public static final int				 MESSAGE_SCAN_RESULT              = 1;
	public static final int				 MESSAGE_CONNECTED                = 2;
	public static final int				 MESSAGE_CHARACTERISTIC_VALUE     = 3;
	public static final int				 MESSAGE_DISCONNECTED             = 4;
	public static final int				 MESSAGE_REQUEST_FAILED           = 5;
	
	public static final int				 MESSAGE_CHARACTERISTIC_READ      = 6;
	public static final int				 MESSAGE_CHARACTERISTIC_WRITE     = 7;
	public static final int				 MESSAGE_DESCRIPTOR_READ          = 8;
	public static final int				 MESSAGE_DESCRIPTOR_WRITE         = 9;
	public static final int				 MESSAGE_DESCRIPTOR_VALUE         = 10;
	public static final int				 MESSAGE_RSSI                     = 11;
	
	
	/**
	 * Bundle keys for those messages. This class fills only EXTRA_VALUE, EXTRA_SERVICE_UUID and
	 * EXTRA_CHARACTERISTIC_UUID.
	 */
	public static final String  EXTRA_APPEARANCE_ICON     = "APPEARICON";
	public static final String  EXTRA_APPEARANCE_NAME     = "APPEARNAME";
	public static final String  EXTRA_APPEARANCE_KEY      = "APPEARKEY";

	public static final String  EXTRA_SERVICE_UUID        = "SERVUUID";
	public static final String  EXTRA_CHARACTERISTIC_UUID = "CHARUUID";
	public static final String  EXTRA_DESCRIPTOR_UUID     = "DESCUUID";
	public static final String  EXTRA_CLIENT_REQUEST_ID   = "CLIENTREQUESTID";
	public static final String  EXTRA_REQUEST_ID          = "REQUESTID";
	public static final String  EXTRA_VALUE               = "CVALUE";
	public static final String  EXTRA_RSSI               = "RSSI";
	public static final String  EXTRA_SCAN_RECORD         = "SCANRECORD";
	
	/**
	 * FIFO of GATT operations waiting to run. mCurrentBleRequest is non-null while one operation
	 * is in flight, and new requests must queue behind it. Both fields are changed only in
	 * synchronized methods.
	 */
	private Queue<BleRequest>	mBleRequests      = new LinkedList<BleRequest>();
	private BleRequest			mCurrentBleRequest;
	private int					mRequestId            = 0;
	private BluetoothGattCharacteristic mBluetoothGattCharacteristic = null;
	/**
	 * Static, so a handler set through mainRightFragmentHandler(Handler) is shared by every
	 * instance of this class.
	 */
	private static Handler			 mainRightFragmentHandler;
	private BluetoothGatt					mBluetoothGatt;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
	private Context						  mContext;
	private ConnectionStateListener mConnectionStateListener;
	/**
	 * Last state given to setConnectionState, starting at 0. A listener callback or broadcast
	 * fires only when a new state differs from this value.
	 */
	private int				   mBlueStatus = 0;
	private Handler						  mHandler;
	/**
	 * Both intents use request code 0 with different actions. cancelAllAlarm cancels whichever
	 * intent of each kind was created most recently.
	 */
	PendingIntent 		 timeOutPendingIntent;
	PendingIntent 		 reconnectPendingIntent;
	private BluetoothDevice		currentDevice;
	
	private String 		 currentAddress;

	/**
	 * Read from the config once. When it is false, the constructor never gets an AlarmManager, so
	 * both alarm senders return early and close() never schedules a retry.
	 */
	private boolean 		 autoReconnectEnable = YimiSDKConfig.isNeedAutoReconnect;
	private AlarmManager 	 mAlarmManager;
	/**
	 * Per-connection permission to retry. The public connect sets it; disconnect, preventReconnect
	 * and a failing connectGatt call clear it.
	 */
	private boolean 		 AUTO_RECONNECT   	= false;
	/**
	 * The retry delay is the retry count times 5 s, capped at 300 s. For example, the third retry
	 * waits 15 s, and the 60th and every later retry wait 300 s.
	 */
	private static final int RECONNECT_TIME 	= 5000; //ms
	private static final int CONNECT_TIMEOUT_TIME	= 30000;//ms
	private static final int RECONNECT_TIME_INTERVAL		= 300000;//ms
	private static final String BLE_RECONNECT_ACTION		= "com.lenovo.ble_reconnect_action";
	private static final String BLE_CONNECT_TIMEOUT_ACTION	= "com.lenovo.ble_connect_timeout_action";
	/**
	 * Retry alarms sent since the last success. Successful service discovery resets it, and so
	 * does the adapter turning on.
	 */
	private int 			 BT_RECONNECT_TIMES   = 0 ;
	/**
	 * Passed to onConnectionEstablished. It is false after the public connect(BluetoothDevice) and
	 * true after the address-based connect used by reconnect alarms.
	 */
	private boolean 		 isConnectFromAuto ;

	/**
	 * Set once by preventReconnect and never cleared here, so every later close() refreshes the
	 * device cache first.
	 */
	private boolean 		isDFUFlag = false;

	/**
	 * Local numbering for the int that getGattStatus reads by reflection. Only the CONNECTED value
	 * is compared in this class.
	 */
	private static final int GATT_CONN_STATE_IDLE		   = 0;
	private static final int GATT_CONN_STATE_CONNECTING    = 1;
	private static final int GATT_CONN_STATE_CONNECTED     = 2;
	private static final int GATT_CONN_STATE_DISCONNECTING = 3;
	private static final int GATT_CONN_STATE_CLOSED        = 4;

	private static final boolean isWrite = true;

	BleScanner bleScanner = null;
	BluetoothStateListener listener;

	/**
	 * Registered in the constructor for adapter state changes. Only the turning-on case acts: it
	 * resets the retry count and schedules a reconnect alarm. That alarm does something only if an
	 * AlarmManager exists and AUTO_RECONNECT is still set when it fires.
	 */
	private class BluetoothStateListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives -1, which matches no case, so msg stays null and is logged as
			// "null".
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			String msg = null;

			switch (state) {
				case BluetoothAdapter.STATE_OFF:
					msg = "off";
					break;
				case BluetoothAdapter.STATE_ON: {
					msg = "on";
					// The reset comes before sending the alarm, which increments the count to 1,
					// so the first retry after the adapter comes on waits 5 s.
					BT_RECONNECT_TIMES = 0;
					sendReconnectAlarmBroadcast();
	
				}
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					msg = "turning on";
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					msg = "turning off";
					break;
			}
			LogSDK.e(TAG,"-- msg--"+msg);
		}

	}
	
	
	
	/**
	 * Handles both alarm actions. It is registered only when auto-reconnect is configured, and it
	 * ignores any alarm that arrives once the link is already connected.
	 */
	private BroadcastReceiver alarmBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (null == context || null == intent) {
				LOG_e("null == context or null == intent, so don't need to reconnect.");
				return;
			}

			String action = intent.getAction();
			LOG_e("onReceive -> "+action);
			
			if (((XwConnection.getConnectionState() == XwConnection.STATE_CONNECTED))) {
				LOG_e("ble has connected, so don't need to reconnect.");
				return;
			}
				
			/** 连接超时*/
			if (action.equals(BLE_CONNECT_TIMEOUT_ACTION)) {
				getGattStatus(mBluetoothGatt);
				
				if (XwConnection.getConnectionState() != XwConnection.STATE_CONNECTED) {
					
					// Timeout with a GATT object: if the reflected state says connected but
					// services never came back, discovery is tried again. Otherwise the link is
					// torn down by disconnectInAutoMode, whose close() schedules a retry while
					// AUTO_RECONNECT holds.
					if (mBluetoothGatt != null) {
						/**连接超时*/
						LOG_e("receive the  BLE_CONNECT_TIMEOUT_ACTION");
						if(GATT_CONN_STATE_CONNECTED == getGattStatus(mBluetoothGatt)){
							LOG_e("-----------------BLE_CONNECT_TIMEOUT_ACTION Failed-----but mBluetoothGatt.discoverServices()---------------");
							mBluetoothGatt.discoverServices();
						}else{
							disconnectInAutoMode();
						}
					} else {
						LOG_e("--------BLE_CONNECT_TIMEOUT_ACTION but Gatt is null---------");
						// Without a GATT object, a retry is scheduled only if this instance last
						// reported a state other than none.
						if(mBlueStatus != XwConnection.STATE_NONE){

							if (AUTO_RECONNECT) {
								/**延时重连*/
								sendReconnectAlarmBroadcast();
							}
						}
					}
				}
				
			} else if (action.equals(BLE_RECONNECT_ACTION)) {
				
				// Retries go through the private connect(String) with the saved address. After
				// disconnect() has cleared currentAddress, that call rejects the null address and
				// does nothing.
				if (AUTO_RECONNECT && (XwConnection.getConnectionState() == XwConnection.STATE_NONE)) {
					LOG_e("receive the  BLE_RECONNECT_ACTION ");
					/**延时重连*/
					connect(currentAddress);
					return;
				}
				
			}
		}
	};
	

	/**
	 * Every connection-state branch ends either in discoverServices or in reporting state none and
	 * then calling close(). The state stays connecting until onServicesDiscovered succeeds.
	 */
	private  class MyBluetoothGattCallback extends BluetoothGattCallback{



		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
											int newState) {

			// gs is only used in the log lines below.
			int gs = getGattStatus(mBluetoothGatt);
			
			/** GATT_SUCCESS */
			if (BluetoothGatt.GATT_SUCCESS == status) {

				if (BluetoothProfile.STATE_CONNECTED == newState && mBluetoothGatt != null) {

					LOG_e("-----------------onConnectionStateChange STATE_CONNECTED--------------------" + gs);

					mBluetoothGatt.discoverServices();

				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

					LOG_e("-----------------onConnectionStateChange STATE_DISCONNECTED--------------------" + gs);

					// The state is reported before close(). close() reports none again, but
					// because mBlueStatus is already none that second call only logs, so the
					// listener hears about the loss once.
					setConnectionState(XwConnection.STATE_NONE,true,5);

					synchronized (this) {
						close();
					}
				} else {

					LOG_e("-----------------onConnectionStateChange failed--------------------" + gs);

					setConnectionState(XwConnection.STATE_NONE,true,5);

					synchronized (this) {
						close();
					}
				}
			} else {
				// Any status other than GATT_SUCCESS counts as a failure, whatever newState says.
				LOG_e("-----------------onConnectionStateChange Failed--------------------" + gs);
				LOG_e("myOnConnectionStateChange Gatt failed status = " + status);


				/** Failed  */
					setConnectionState(XwConnection.STATE_NONE,true,6);

					synchronized (this) {
						close();
					}


			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {

			LOG_e("onServicesDiscovered status="+status);

			int gs = getGattStatus(mBluetoothGatt);
			
			if (BluetoothGatt.GATT_SUCCESS == status) {
				// The retry count is reset and the pending timeout alarm is cancelled, so a late
				// timeout cannot tear down the new link.
				BT_RECONNECT_TIMES = 0 ;
                cancelAllAlarm();
				LOG_e("-----------------onServicesDiscovered BluetoothGatt.GATT_SUCCESS--------------------" + gs);
				// Stale requests from an earlier link are dropped before connected is reported.
				// Requests the listener issues from onConnectionEstablished then start at once
				// instead of waiting behind a request that will never complete.
				clearRequestQueue();
				
				setConnectionState(XwConnection.STATE_CONNECTED,true,7);
			} else {

				LOG_e("-----------------onServicesDiscovered BluetoothGatt.GATT_FAILED--------------------" + gs);
				LOG_e("myOnConnectionStateChange Gatt failed status = " + status);
					
				/** Failed  */
				setConnectionState(XwConnection.STATE_NONE,true,8);

				synchronized (this) {
					close();
				}
				
			}
		}

		@Override
		public void onCharacteristicChanged(
				final BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic) {

			LOG_e("onCharacteristicChanged");
			
			// The same value array goes into both bundles below and into the log line.
			byte[] temp = characteristic.getValue();

				LOG_e("Received a ble message: "+SdkUtils.byteArrayToHexString(temp));


			// Records the time of this incoming notification through CommUtil.
			CommUtil.setSynTime(System.currentTimeMillis());

			// mHandler is set by enableNordicTxNotification. Until then, this copy of the
			// notification is dropped.
			if (mHandler != null) {
				Bundle bundle = new Bundle();
				Message msg = Message.obtain(mHandler, MESSAGE_CHARACTERISTIC_VALUE);
				bundle.putByteArray(EXTRA_VALUE, temp);
				bundle.putParcelable(EXTRA_SERVICE_UUID, new ParcelUuid(characteristic.getService().getUuid()));
				bundle.putParcelable(EXTRA_CHARACTERISTIC_UUID, new ParcelUuid(characteristic.getUuid()));
				msg.setData(bundle);
				msg.sendToTarget();
			}

			// The same payload goes to the static handler, with code 6 instead of 3.
			if (mainRightFragmentHandler != null) {
				Bundle bundle = new Bundle();
				Message msg = Message.obtain(mainRightFragmentHandler, MESSAGE_CHARACTERISTIC_READ);
				bundle.putByteArray(EXTRA_VALUE, temp);
				bundle.putParcelable(EXTRA_SERVICE_UUID, new ParcelUuid(characteristic.getService().getUuid()));
				bundle.putParcelable(EXTRA_CHARACTERISTIC_UUID, new ParcelUuid(characteristic.getUuid()));
				msg.setData(bundle);
				msg.sendToTarget();
			}
		}

		@Override
		public void onDescriptorRead(final BluetoothGatt gatt,
									 final BluetoothGattDescriptor descriptor, final int status) {

			LOG_e("onDescriptorRead" + status);
			LOG_e("Read Descriptor, status: " + status);
			// Completing any descriptor operation, whatever its status, frees the queue. A
			// descriptor write here is the second step of a notification-enable request.
			processNextRequest();
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt,
									  BluetoothGattDescriptor descriptor, final int status) {

			LOG_e("onDescriptorWrite" + status);
			LOG_e("Write Descriptor, status: " + status);
			processNextRequest();
		}

		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt,
										 final BluetoothGattCharacteristic characteristic, final int status) {

			LOG_e("onCharacteristicRead" + status);
			LOG_e("Read Characteristic, status: " + status);
			// Reads are never queued by this class, but a completion still advances the queue so
			// nothing can stall behind it.
			processNextRequest();
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt,
										  final BluetoothGattCharacteristic characteristic, final int status) {

			LOG_e("onCharacteristicWrite" + status);
			byte[] data = characteristic.getValue();
				LOG_e("Send a ble message: " + SdkUtils.byteArrayToHexString(data));


			final String unknown = "unknown";
			// Lookups fall back to "unknown" for UUIDs the attribute tables don't know, and are
			// used only for the log line.
			String service = GattService.lookup(characteristic.getService().getUuid(), unknown);
			String characterId = GattCharacteristic.lookup(characteristic.getUuid(), unknown);
			String hexDataString = SdkUtils.byteArrayToHexString(data);

			LOG_e("onCharacteristicWrite: service@--" + service
					+ " characteristic@--" + characterId + " hexDataString@--"
					+ hexDataString + " status@--" + status);

			// The queue advances before the result is posted, so queued writes keep moving. The
			// status is ignored, and a failed write is neither retried nor reported differently.
			processNextRequest();

			if (mainRightFragmentHandler != null) {
				Bundle bundle = new Bundle();
				Message msg = Message.obtain(mainRightFragmentHandler, MESSAGE_CHARACTERISTIC_WRITE);
				bundle.putByteArray(EXTRA_VALUE, data);
				bundle.putParcelable(EXTRA_SERVICE_UUID, new ParcelUuid(characteristic.getService().getUuid()));
				bundle.putParcelable(EXTRA_CHARACTERISTIC_UUID, new ParcelUuid(characteristic.getUuid()));
				msg.setData(bundle);
				msg.sendToTarget();
			}
			
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			LOG_e("Read Rssi, status: " + status + ", rssi: " + rssi);
			// One-shot delivery: the callback is cleared after the first RSSI value, and the
			// status is not checked.
			if (iRSSICallBack != null) {
				iRSSICallBack.onRssiReceived(rssi);
				iRSSICallBack = null;
			}
		}
	};

	/**
	 * Set by readRssiValue. A second call before the reply replaces it, so only the newest caller
	 * is notified.
	 */
	private IRSSICallBack iRSSICallBack;

	/**
	 * The same callback instance is passed to every connectGatt call, so its handlers always act
	 * on whatever mBluetoothGatt currently holds.
	 */
	private BluetoothGattCallback mGattCallback = new MyBluetoothGattCallback();
	
	/**
	 * Both scanner messages, SCAN_DEVICE_SUCCESS and SCAN_DEVICE_FAIL, lead to the same direct GATT
	 * connect to currentDevice.
	 * Each one arms a fresh 30 s timeout.
	 */
	Handler bleScanHandler  = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
				case BleScanner.SCAN_DEVICE_SUCCESS:
				case BleScanner.SCAN_DEVICE_FAIL:{
					try {
						// autoConnect false asks for a direct connection. currentDevice was set by
						// the connect call that started this scan.
						mBluetoothGatt = currentDevice.connectGatt(mContext, false, mGattCallback);
						sendConnectTimeoutAlarmBroadcast();
						if (mDebug)
							LogSDK.e(TAG, "Trying to create a new connection.where=");
					} catch (IllegalArgumentException e) {
						// When connectGatt rejects its arguments, the target and retry flag are
						// cleared, so no alarm tries this device again.
						if (mDebug)
							LogSDK.e(TAG, "Trying to create a new connection but failed.where in handle");
						e.printStackTrace();
						AUTO_RECONNECT = false;
						currentDevice  = null;
						currentAddress = null;
						setConnectionState(XwConnection.STATE_NONE, true,1);
						return;
					}
				}
					break;
			}
		}
	};
	/**延时重连，间隔随重连次数递增*/
	private void sendReconnectAlarmBroadcast() {
		
		// mAlarmManager exists only when auto-reconnect is configured, so without it no retry is
		// ever scheduled.
		if (null == mContext || null == mAlarmManager) {
			LOG_e("null == mContext || null == mAlarmManager");
			return;
		}

		BT_RECONNECT_TIMES++;
		// Cancelling first keeps only one alarm pending, so a timeout and a reconnect alarm are
		// never armed together.
		cancelAllAlarm();

		// The count is incremented before it is multiplied. The first call gives 1 × 5000 = 5000
		// ms, and the 61st gives min(305000, 300000) = 300000 ms.
		int time = Math.min(BT_RECONNECT_TIMES * RECONNECT_TIME, RECONNECT_TIME_INTERVAL);
	    
		Intent intent = new Intent(BLE_RECONNECT_ACTION);
		reconnectPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
		
		LOG_e("sendReconnectAlarmBroadcast");
		// RTC_WAKEUP counts wall-clock time and can wake the device. set() lets the platform
		// deliver the alarm later than asked.
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, reconnectPendingIntent);

	}
	
	/**30秒后超时*/
	private void sendConnectTimeoutAlarmBroadcast() {
		
		if (null == mContext || null == mAlarmManager) {
			LOG_e("null == mContext || null == mAlarmManager");
			return;
		}
		
		// Any pending reconnect alarm is dropped, so this timeout is the only alarm left armed.
		cancelAllAlarm();
		
		Intent intent = new Intent(BLE_CONNECT_TIMEOUT_ACTION);
		timeOutPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
		
		LOG_e("sendTimeoutAlarmBroadcast");
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + CONNECT_TIMEOUT_TIME, timeOutPendingIntent);
		
	}
	
	/**
	 * Cancelling an intent that has already fired does nothing in AlarmManager, so this is called
	 * freely before arming or after success.
	 */
	private void cancelAllAlarm() {
		
		if (mAlarmManager != null) {
			
			if (timeOutPendingIntent != null) {
				mAlarmManager.cancel(timeOutPendingIntent);
			}
			
			if (reconnectPendingIntent != null) {
				mAlarmManager.cancel(reconnectPendingIntent);
			}
		}	
	}
	
	private void sendConnectionStateBroadcast(String action) {
		if (mContext != null) {
			// Only receivers that hold the named permission get these state broadcasts.
			mContext.sendBroadcast(new Intent(action), "com.lenovo.vb10.premission");
		}
	}
	
	/**
	 * If context, BluetoothManager or adapter is null, the constructor returns early and registers
	 * no receivers. onDestroy must be called to unregister the receivers it did register.
	 */
	@SuppressLint("NewApi")
	public BleconnectionManager(Context context) {
		super();

		if (null == context){
			if (mDebug)
				LOG_e( "null == context");
			return;
		}else {
			mContext = context;
		}
			
        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager == null) {
            if (mDebug)
                LOG_e("Unable to initialize BluetoothManager.");
            return;
        }
        
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
        	if (mDebug)
            LOG_e("Unable to obtain BluetoothAdapter.");
            return;
        }
        
        if (autoReconnectEnable) {

	     	mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			IntentFilter filter = new IntentFilter();
			filter.addAction(BLE_CONNECT_TIMEOUT_ACTION);
			filter.addAction(BLE_RECONNECT_ACTION);
			mContext.registerReceiver(alarmBroadcastReceiver, filter);
        }

		listener = new BluetoothStateListener();
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		mContext.registerReceiver(listener, filter);
        
	}
	
	
	/**
	 * Static setter that replaces the fragment handler for all instances. Passing null stops the
	 * code 6 and code 7 messages.
	 */
	public static void mainRightFragmentHandler(Handler ui_handler) {
		mainRightFragmentHandler = ui_handler;
	}
	
	/**
	 * Unregistering a receiver that was never registered throws, so each call is guarded
	 * separately before disconnect() releases the link.
	 */
	public void onDestroy() {
		LOG_e("onDestroy()");

		if (null != mContext) {
			try {
				mContext.unregisterReceiver(alarmBroadcastReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				mContext.unregisterReceiver(listener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		disconnect();
	}

	public void setConnectionStateListener(ConnectionStateListener connectionStateListener) {
		mConnectionStateListener = connectionStateListener;
	}
	
	/**
	 * Returns true when a connection attempt has started, not when the link is up. The outcome
	 * reaches the listener through setConnectionState. The adapter must be on and a listener must
	 * be set first.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean connect(final BluetoothDevice device) {

		boolean result = false;
		
		if (null == device) {
			if (mDebug)
				LOG_e( "null == device");
			return result;
		}

		if (!mBluetoothAdapter.isEnabled()) {
			if (mDebug)
				LOG_e( "Bluetooth doesn't open");
			return result;
		}
		
		if (null == mConnectionStateListener) {
			if (mDebug)
				LOG_e( "null == mConnectionStateListener");
			return result;
		}

		// Connecting is reported first, so the listener sees onConnecting even if the attempt
		// fails right after and reports none.
		setConnectionState(XwConnection.STATE_CONNECTING, true,0);

		currentAddress = device.getAddress();
		currentDevice  = device;
		// A user-initiated connect may be retried by the reconnect alarms until disconnect().
		AUTO_RECONNECT = true;
		try {
			// The scan's result, success or failure, arrives on bleScanHandler, which then calls
			// connectGatt on currentDevice.
			bleScanner = new BleScanner(mContext,bleScanHandler, BleScanner.Scan_Type.NORMAL_SCAN);
			bleScanner.setBondedMacAddress(currentAddress);
			bleScanner.startLeScan(1500);
		} catch (RuntimeException e) {
			e.printStackTrace();
			try {


				sendConnectTimeoutAlarmBroadcast();
				mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
				LOG_e("Trying to create a new connection.where=");
			} catch (IllegalArgumentException e2) {
				LOG_e("Trying to create a new connection but failed.where");
				e2.printStackTrace();
				AUTO_RECONNECT = false;
				currentAddress = null;
				currentDevice = null;
				setConnectionState(XwConnection.STATE_NONE,true,1);
				return result;
			}

		}
		isConnectFromAuto = false;
		result = true;
		return result;
	}


	@SuppressLint("NewApi")
	private boolean connect(final String address) {
		
		boolean result = false;
		
		if (null == address || address.length() != 17 || null == mContext) {
			if (mDebug)
				LOG_e( "null == address||address.length()!=17");
			return result;
		}
			
		if (!mBluetoothAdapter.isEnabled()) {
			if (mDebug)
				LOG_e( "Bluetooth doesn't open.");
			return result;
		}
		
		if (null == mConnectionStateListener) {
			if (mDebug)
				LOG_e( "null == mConnectionStateListener");
			return result;
		}

		setConnectionState(XwConnection.STATE_CONNECTING, true,0);
			
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		currentDevice = device;
		try {
			bleScanner = new BleScanner(mContext,bleScanHandler, BleScanner.Scan_Type.NORMAL_SCAN);
			bleScanner.startLeScan(1500);
		} catch (RuntimeException e) {
			e.printStackTrace();
			try {

				sendConnectTimeoutAlarmBroadcast();
				mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
				LOG_e("Trying to create a new connection.where=");
			} catch (IllegalArgumentException e2) {
				LOG_e("Trying to create a new connection but failed.where");
				e2.printStackTrace();
				currentAddress = null;
				currentDevice = null;
				setConnectionState(XwConnection.STATE_NONE,true,1);
				return result;
			}

		}
		isConnectFromAuto = true;
		result = true;
		return result;
	}
	
	/**for DFU*/
	public void preventReconnect(){
		this.AUTO_RECONNECT = false;
		this.isDFUFlag = true;
		cancelAllAlarm();
	}
	
	@SuppressLint("NewApi")
	@Override
	public void disconnect() {
		// The target and flag are cleared before close(). This stops close() and any pending alarm
		// from reconnecting, and a running address scan from opening the GATT connection.
		AUTO_RECONNECT = false;
		currentAddress = null;
		cancelAllAlarm();
		if (bleScanner != null) bleScanner.stopLeScan();
		// Removing every queued message stops a scan result that has already been posted from
		// calling connectGatt after this point.
		bleScanHandler.removeCallbacksAndMessages(null);
		
		// With no GATT object there is nothing to release, so no state change is reported here.
		if (mBluetoothGatt == null) {
			if (mDebug)
				LOG_e( "null == mBluetoothGatt in disconnect");
			return;
		}
		// Reporting none first means the report inside close() is a repeat that only logs.
		setConnectionState(XwConnection.STATE_NONE, true,2);

		try {
			mBluetoothGatt.disconnect();
		} catch (Exception e) {
			LOG_e("disconnect is null " + e.toString());
		}


		synchronized (this) {
			if (mDebug)
				LOG_e("close by disconnect");
			close();
		}
	}
	
	/**
	 * Unlike disconnect(), this keeps AUTO_RECONNECT and the saved address, so close() schedules a
	 * reconnect alarm when auto-reconnect is configured. The connect timeout uses it this way.
	 */
	public void disconnectInAutoMode(){
		
		if (mBluetoothGatt == null) {
			if (mDebug)
				LOG_e( "null == mBluetoothGatt in disconnect");
			return;
		}
		setConnectionState(XwConnection.STATE_NONE, true,3);

		
		try {
			mBluetoothGatt.disconnect();
		} catch (Exception e) {
			LOG_e("disconnect is null " + e.toString());
		}


		
		synchronized (this) {
			if (mDebug)
				LOG_e("close by disconnectInAutoMode");
			close();
		}
	}
	
	/**
	 * Synchronized on the manager. It reports none, optionally refreshes the cache, closes and
	 * clears the GATT object, then may schedule a retry.
	 */
	private synchronized void close() {
		if (mBluetoothGatt != null) {

			int status = getGattStatus(mBluetoothGatt);
			LOG_e("-----------------close()--------------------" + status);
			setConnectionState(XwConnection.STATE_NONE, true,4);
			
			if (mBluetoothGatt != null) {
				try {
					
					if (isDFUFlag) {
						// The refresh has to run while the GATT object is still open, so it comes
						// before close().
						refreshDeviceCache(mBluetoothGatt);
					}
					mBluetoothGatt.close();
					// Clearing the field is what sendMessage, disconnect and readRssiValue check
					// to see that no link exists.
					mBluetoothGatt = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// A retry needs both the config switch and the per-connection flag, so disconnect()
			// and preventReconnect each block it.
			if (autoReconnectEnable &&  AUTO_RECONNECT) {
				sendReconnectAlarmBroadcast();
			}
		}
	}
	
	
	/**
	 * Calls the platform's hidden no-argument refresh method by reflection. Any failure, such as
	 * the method being absent or access being refused, is only logged.
	 */
	private void refreshDeviceCache(BluetoothGatt gatt)
	{
	    try
	    {
    		if(gatt!=null){
    			Method localMethod = gatt.getClass().getMethod("refresh");
    			if(localMethod!=null){
    				boolean  result = (Boolean)localMethod.invoke(gatt);
    				LOG_e("Refreshing result: "+result);
    			}else{
        			LOG_e("refresh failed");
    			}
    		}else{
    			LOG_e("refresh failed because gatt == null");
    		}
	    }
	    catch (Exception exception)
	    {
	    	LOG_e("An exception occured while refreshing device" + exception.toString());
	    }
	}
	
	/**
	 * Reads a private int field of BluetoothGatt by reflection. It returns 0 when gatt is null or
	 * the field can't be read, so callers can't tell a failure from the idle value.
	 */
	private int getGattStatus(BluetoothGatt gatt) {
		
		int result = 0;
		
		if(gatt==null){
			LOG_e("getStatusWhileUnhandledExceptionInCallback is failed because gatt == null ");
			return result;
		}
		
		try
	    {
			Field connState = gatt.getClass().getDeclaredField("mConnState");
    		if(connState!=null){
    			connState.setAccessible(true);
    			result = connState.getInt(gatt);  
    		}
	    }
	    catch (Exception exception)
	    {
	    	LOG_e("An exception occured while getStatusWhileUnhandledExceptionInCallback" + exception.toString());
	    }
		
		return result;
	}

	/**
	 * Uses the shared XwConnection state, not the GATT object, so it is true only after service
	 * discovery has succeeded.
	 */
	@Override
	public boolean isConnected() {
		return XwConnection.getConnectionState() == XwConnection.STATE_CONNECTED;
	}

	public void setConnectStatus(int status) {

	}

	@SuppressLint("NewApi")
	public void readRssiValue(IRSSICallBack callBack){
		this.iRSSICallBack = callBack;
		if (mBluetoothGatt != null ) {
			mBluetoothGatt.readRemoteRssi();
		}
	}
	
	/**
	 * Returns true once the write has been started or queued, not when it has been delivered. The
	 * outcome shows up only in the write callback's log and message.
	 */
	@Override
	public boolean sendMessage(IMessage messageEntity) {

		boolean sendResult = false;

		if (isConnected() && mBluetoothGatt != null) {
			requestCharacteristicWrite(mRequestId,
					GattService.NORDIC_RX_SERVICE,
					GattCharacteristic.NORDIC_TX_DATA,
					messageEntity.getBytes(), null);
			if (mDebug)

				LOG_e("Send a ble message: " + messageEntity.toString());
			sendResult = true;
		} else {
			LOG_e("The ble connection is disconnected or BluetoothGatt is null!");
		}
		return sendResult;
	}
	
	/**
	 * Same path as the IMessage overload, but takes raw bytes and logs them as hex.
	 */
	public boolean sendMessage(byte[] cmd) {
		
		boolean sendResult = false;
		
		if (isConnected() && mBluetoothGatt != null) {
			requestCharacteristicWrite(mRequestId,
					GattService.NORDIC_RX_SERVICE,
					GattCharacteristic.NORDIC_TX_DATA,
					cmd, null);
			if (mDebug)
				LOG_e("Send a ble message: " + SdkUtils.byteArrayToHexString(cmd));
			sendResult = true;
		} else {
			LOG_e("The ble connection is disconnected or BluetoothGatt is null!");
		}
		return sendResult;
	}

	/**
	 * Stores the handler that receives notification data as code 3 messages, then enables
	 * notifications on the fixed receive characteristic. It should run only while a GATT object
	 * exists, because the request dereferences it.
	 */
	public void enableNordicTxNotification(Handler handler) {

		mHandler = handler;

		// 开启read监听,收到的将会是设备发过来的消息

		requestCharacteristicNotification(0,
				GattService.NORDIC_RX_SERVICE,
				GattCharacteristic.NORDIC_RX_DATA, handler);
	}
	/**
	 * Runs at once when nothing is in flight; otherwise it is appended and started later by
	 * processNextRequest.
	 */
	private synchronized void requestCharacteristicNotification(int clientRequestId,
												   UUID serviceUUID,
												   UUID characteristicUUID,
												   Handler notifyHandler){
		if (mCurrentBleRequest == null){
			performCharNotificationRequest(clientRequestId, serviceUUID,characteristicUUID, notifyHandler);
		}
		else{
			BleRequest newRequest = new BleRequest(BleRequest.RequestType.CHARACTERISTIC_NOTIFICATION,
					serviceUUID,
					characteristicUUID,
					null, //descriptorUUID
					null, //data
					clientRequestId,
					notifyHandler);
			mBleRequests.add(newRequest);

		}
	}
	/**
	 * Same rule as notification requests, so writes and notification enables share one ordering.
	 */
	private synchronized void requestCharacteristicWrite(int clientRequestId,
											UUID serviceUUID,
											UUID characteristicUUID,
											byte[] data,
											Handler notifyHandler){
		if (mCurrentBleRequest == null){
			performCharWriteRequest(clientRequestId,
					serviceUUID,
					characteristicUUID,
					data,
					notifyHandler);
		}
		else{
			BleRequest  newRequest = new BleRequest(BleRequest.RequestType.WRITE_CHARACTERISTIC,
					serviceUUID,
					characteristicUUID,
					null, //descriptorUUID
					data, //data
					clientRequestId,
					notifyHandler);
			mBleRequests.add(newRequest);
		}
	}

	/**
	 * Called from each completion callback and after any immediate failure. An empty queue marks
	 * the manager idle; otherwise the head request is removed and run, and that run sets a new
	 * current request.
	 */
	private synchronized void processNextRequest(){

		if (mBleRequests.isEmpty()){
			mCurrentBleRequest = null;
		}
		else{
			BleRequest currentRequest = mBleRequests.remove();
			switch(currentRequest.mRequestType){

				case CHARACTERISTIC_NOTIFICATION:
					performCharNotificationRequest(currentRequest.mRequestId,
							currentRequest.mServiceUuid,
							currentRequest.mCharacteristicUuid,
							currentRequest.mNotifyHandler);
					break;

				case WRITE_CHARACTERISTIC:
					performCharWriteRequest(currentRequest.mRequestId,
							currentRequest.mServiceUuid,
							currentRequest.mCharacteristicUuid,
							currentRequest.mData,
							currentRequest.mNotifyHandler);
					break;

				default:
					break;
			}
		}
	}



	/**
	 * The request is recorded as current before the GATT call, so any request arriving meanwhile
	 * queues. The queue moves on from onDescriptorWrite if the descriptor write was issued, or
	 * right here if enabling fails.
	 */
	@SuppressLint("NewApi")
	private void performCharNotificationRequest(int requestId,
												UUID service,
												UUID characteristic,
												Handler hander){
		mCurrentBleRequest = new BleRequest(BleRequest.RequestType.CHARACTERISTIC_NOTIFICATION,
				service,
				characteristic,
				null, //descriptorUUID
				null, //data
				requestId,
				hander);

		BluetoothGattService gattService =
				mBluetoothGatt.getService(service);
		if (gattService != null) {
			// The found characteristic is also kept in a field, which later notification requests
			// overwrite.
			mBluetoothGattCharacteristic =
					gattService.getCharacteristic(characteristic);
			if (mBluetoothGattCharacteristic != null) {

				final BluetoothGattCharacteristic gattCharacteristic =
						mBluetoothGattCharacteristic;
				LOG_e("mBluetoothGatt enable.");
				if (!enableClientNotification(true, gattCharacteristic)){
					LOG_e("mBluetoothGatt enableClientNotification failed.");
					processNextRequest();
				}
			}
		}

	}


	/**
	 * If setValue or writeCharacteristic returns false, no write callback will come, so the queue
	 * is advanced here instead.
	 */
	@SuppressLint("NewApi")
	private void performCharWriteRequest(int requestId,
										 UUID serviceUUID,
										 UUID characteristicUUID,
										 byte[] data,
										 Handler notifyHandler){
		mCurrentBleRequest = new BleRequest(BleRequest.RequestType.WRITE_CHARACTERISTIC,
				serviceUUID,
				characteristicUUID,
				null, //descriptorUUID
				data, //data
				requestId,
				notifyHandler);

		BluetoothGattService gattService =
				mBluetoothGatt.getService(serviceUUID);
		if (gattService != null) {
			BluetoothGattCharacteristic gattCharacteristic =
					gattService.getCharacteristic(characteristicUUID);
			if (gattCharacteristic != null) {
				if (!gattCharacteristic.setValue(data)
						|| !mBluetoothGatt.writeCharacteristic(gattCharacteristic)){
					LOG_e("BluetoothGatt write failed" );
					processNextRequest();
				}
			}
		}
	}


    /**
     * Two steps: enable notifications locally, then write ENABLE or DISABLE to the client
     * configuration descriptor. It returns true only if that descriptor write started, and it
     * throws when no GATT object exists.
     */
    @SuppressLint("NewApi")
	private boolean enableClientNotification(final boolean enable,
     		 								  final BluetoothGattCharacteristic gattCharacteristic) {
             
         boolean result = false;
         
         if (mBluetoothGatt == null) {
             throw new NullPointerException("BluetoothGatt not start.");
         }
         
         if (mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, enable)) {
        	
         	BluetoothGattDescriptor gattDescriptor = 
                     gattCharacteristic.getDescriptor(GattDescriptor.CLIENT_CHARACTERISTIC_CONFIGURATION);
             
             if (null == gattDescriptor) {
            	 LOG_e("null == gattDescriptor");
             } else {
                 if (enable) {
                     gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                 } else {
                     gattDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                 }
                 result = mBluetoothGatt.writeDescriptor(gattDescriptor);
             }
         } else {
        	 LOG_e("Set Notification failed.");
         }
         return result;
     }
	

	/**
	 * Writes the shared state first, then fires a broadcast and a listener callback only when the
	 * state differs from mBlueStatus. For example, none → connecting calls onConnecting, while
	 * connecting → connecting only logs. where only tags the log line. Listeners run while the
	 * manager's lock is held.
	 */
	private synchronized void setConnectionState(int connectionState,boolean isNeedCallBack,int where) {

		XwConnection.setConnectionState(connectionState);
		
		if (isNeedCallBack) {
			switch (connectionState) {
			case XwConnection.STATE_NONE:
				if (mBlueStatus != XwConnection.STATE_NONE) {
					sendConnectionStateBroadcast("com.vb10.bluetooth.state.nonefenda");

					if (mConnectionStateListener != null) {
						mConnectionStateListener.onConnectionLost();
					} else LogSDK.e(TAG," null == mConnectionStateListener ");

					LOG_e(" mBlueStatus != XwConnection.STATE_NONE status = " + connectionState
							+ "  oldstatus = " + mBlueStatus
							+ "  where = " + where );
				}else {

					LOG_e(" mBlueStatus == XwConnection.STATE_NONE status = " + connectionState
							+ "  oldstatus = " + mBlueStatus
							+ "  where = " + where );
				}
				break;
			case XwConnection.STATE_CONNECTING:
				if (mBlueStatus != XwConnection.STATE_CONNECTING) {

					sendConnectionStateBroadcast("com.vb10.bluetooth.state.connectingfenda");
					if (mConnectionStateListener != null) {
						mConnectionStateListener.onConnecting();
					}

					LOG_e(" mBlueStatus != XwConnection.STATE_CONNECTING status = " + connectionState
							+ "  oldstatus = " + mBlueStatus
							+ "  where = " + where );
				} else {
					LOG_e(" mBlueStatus == XwConnection.STATE_CONNECTING status = " + connectionState
							+ "  oldstatus = " + mBlueStatus
							+ "  where = " + where );
				}

				break;
			case XwConnection.STATE_CONNECTED:
				if (mBlueStatus != XwConnection.STATE_CONNECTED) {
					sendConnectionStateBroadcast("com.vb10.bluetooth.state.connectedfenda");
					if (mConnectionStateListener != null) {
						mConnectionStateListener.onConnectionEstablished(currentDevice, isConnectFromAuto);
					}

					LOG_e(" mBlueStatus != XwConnection.STATE_CONNECTED status = " + connectionState
							+ "  oldstatus = " + mBlueStatus
							+ "  where = " + where );
				} else {
					LOG_e(" mBlueStatus == XwConnection.STATE_CONNECTED status = " + connectionState
							+ "  oldstatus = " + mBlueStatus
							+ "  where = " + where );
				}

				break;
			case XwConnection.STATE_DISCONNECTED:
				if (mBlueStatus != XwConnection.STATE_DISCONNECTED) {
					// DISCONNECTED uses the same broadcast action and listener call as NONE.
					sendConnectionStateBroadcast("com.vb10.bluetooth.state.nonefenda");
					if (mConnectionStateListener != null) {
						mConnectionStateListener.onConnectionLost();
					}
					LOG_e(" mBlueStatus != XwConnection.STATE_DISCONNECTED status = " + connectionState
							+ "  oldstatus = " + mBlueStatus
							+ "  where = " + where );
				} else {
					LOG_e(" mBlueStatus == XwConnection.STATE_DISCONNECTED status = " + connectionState
							+ "  oldstatus = " + mBlueStatus
							+ "  where = " + where );
				}
				break;
			}

		}


		// Updated after the callbacks, even when isNeedCallBack is false, so a silent update still
		// suppresses the next identical report.
		mBlueStatus = connectionState;

		LOG_e("------setConnectionState(int status)-----" +mBlueStatus);
	}

	private void LOG_e(String logString){
		if (mDebug){
			// mDebug is a compile-time true constant, so every message reaches LogSDK.
			LogSDK.e_blue(TAG, logString, true);
		}
		
	}


	/**
	 * Drops pending requests and marks the manager idle. A completion for the dropped in-flight
	 * request then finds an empty queue and only resets the current request to null.
	 */
	public synchronized void clearRequestQueue(){
		if( mBleRequests!=null ) mBleRequests.clear();
		mCurrentBleRequest = null;
	}

}
