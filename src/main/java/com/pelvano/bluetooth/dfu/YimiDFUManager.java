/*
 * Drives a firmware upgrade through the Nordic DFU library, with all state kept in static fields
 * shared by every call. execute checks the saved device MAC, sends the device a DFU command,
 * registers a broadcast receiver and arms a 15 second watchdog. On the disconnect broadcast,
 * ScanUtils.waitForDFU waits for the device, then jumpToDFU starts DfuService with the saved MAC,
 * name and firmware path or URI. Progress and error broadcasts reach the listener, and clear
 * removes the receiver at each end state.
 */
package com.pelvano.bluetooth.dfu;

import android.bluetooth.BluetoothDevice;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.pelvano.bluetooth.command.YimiCommand;
import com.pelvano.bluetooth.scan.ScanUtils;
import com.pelvano.bluetooth.service.YimiService;
import com.pelvano.bluetooth.utils.SharePreferencesUtils;

import no.nordicsemi.android.dfu.DfuService;

public class YimiDFUManager{
	static String TAG = "VB10DFUManager";
	static Context mContext = null;
	private static String filePath = null;
	/**
	 * Path overload: the URI is passed as null, and both values later become DfuService extras.
	 */
	public static boolean executeUpgrate(Context context, String filePath, OnDFUListner dfuListner) {
        return execute(context,filePath,null,dfuListner);
	}
    public static boolean executeUpgrate(Context context, Uri filePath, OnDFUListner dfuListner) {

        return execute(context,null,filePath,dfuListner);
    }
	/**
	 * Returns true only once the DFU command is sent and the receiver registered; on an earlier
	 * failure the listener also gets onResult(false) before the return.
	 */
	private static boolean execute(Context context, String filePath, Uri fUri, OnDFUListner dfuListner){
        boolean ret = false;
        // The statics are assigned before the checks because isDeviceValid reads mContext.
        YimiDFUManager.filePath = filePath;
        mDfuListner = dfuListner;
        mContext = context;
		mPathUri = fUri;
        if ((context == null)||(dfuListner == null)||!isDeviceValid()) {
        	if(mDfuListner!=null){
        		mDfuListner.onResult(ret);
        	}        	
        }else{
         // Reset so the receiver acts on the first disconnect broadcast of this attempt.
         isCutDown = false;
         if(!YimiCommand.sendDFUMessage()){// 发DFU 消息
        	 dfuListner.onResult(ret);
         }else{
        	 try {
        		 YimiService.getInstance(context).preventReconnect();
             } catch (Exception e) {
            	 e.printStackTrace();
             }
        	 // 延时等待，下发消息 的返回
        	 IntentFilter intentFilter = new IntentFilter();
             intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
             intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
             intentFilter.addAction("com.vb10.bluetooth.state.nonefenda");            
             // Only broadcasters holding the given permission reach the receiver.
             mContext.registerReceiver(mDfuUpdateReceiver, intentFilter,"com.lenovo.vb10.premission",null);
             // If no disconnect broadcast has set isCutDown within 15 s (15000 ms), remove the
             // receiver and report failure. An earlier attempt's watchdog is dropped first.
             handler.removeCallbacksAndMessages(null);
             handler.postDelayed(new Runnable() {
             @Override
			 public void run() {
				 // Once the disconnect has been seen, the watchdog stays silent and the timeout in
				 // waitForDFU reports failure instead.
				 if(!isCutDown&&(mDfuListner!=null)){
					 clear();
					 mDfuListner.onResult(false);
				 }
			 }
		   }, 1000*15);		 
             ret = true;        	 
         }
        }

		return ret;
	}
	
	static boolean isCutDown = false;


	static void jumpToDFU() {
		Intent intent = new Intent(mContext, DfuService.class);
		// MAC and name come from preferences, not from the device passed to onReadyGo.
		String deviceMac = SharePreferencesUtils.getString(mContext, SharePreferencesUtils.MAC);
		String deviceName = SharePreferencesUtils.getString(mContext,SharePreferencesUtils.NAME);
		if (deviceMac != null) {
			intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", deviceMac);
			intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", deviceName);
			intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", filePath);
			intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_URI",mPathUri);
			mContext.startService(intent);
		} else {
			// With no saved MAC no service starts; the receiver is removed and failure is
			// reported.
			if (mDfuListner != null) {
				clear();				
				mDfuListner.onResult(false);
			}

		}
	}
	
	static OnDFUListner mDfuListner = null;
	private static Handler handler = new Handler();
	private static Uri mPathUri;


	/**
	 * Valid only when the service has a context and the saved MAC is 17 characters long, as in
	 * AA:BB:CC:DD:EE:FF; otherwise false.
	 */
	private static boolean isDeviceValid() {
		String deviceMac = null;
		if (YimiService.getInstance(mContext).mContext != null) {
			deviceMac = SharePreferencesUtils.getString(YimiService.getInstance(mContext).mContext,
					SharePreferencesUtils.MAC);
		}
		
		boolean value = true;
		if (deviceMac == null 
				|| deviceMac.length() != 17) {
			value = false;
			Log.d(TAG, "deviceMac==null||deviceUpdateFilePath==null||deviceMac.length()!=17");
		}
		return value;
	}
	
	static void clear(){
		Log.e(TAG, "-------------------------clear()----------------------------");
		try {
			// unregisterReceiver throws when the receiver is not registered; catching it lets
			// several end paths call clear safely.
			mContext.unregisterReceiver(mDfuUpdateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One static receiver instance serves every attempt; execute registers it and clear removes
	 * it.
	 */
	private static final BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS".equals(action)) {
				final int progress = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
				if (mDfuListner != null) {
					mDfuListner.onProgram(progress);
					// A progress of 99 counts as success, and clear then removes the receiver, so
					// later progress broadcasts are not delivered.
					if (progress == 99) {
						mDfuListner.onResult(true);
                        clear();
					}
				}
			} else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR".equals(action)) {
				   if (mDfuListner != null) {
                       clear();
					mDfuListner.onResult(false);
                  }
				// The notification is cancelled whether or not a listener is set.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
		        		// 自动清除通知栏dfu通知
                        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(283);
					}
				}, 200);
				 
			}else if ("com.vb10.bluetooth.state.nonefenda".equals(action)) {				
				// Repeated disconnect broadcasts within one attempt are ignored.
				if(isCutDown){
					return ;
				}
				isCutDown = true;
				Log.e(TAG, "-------------------------BroadcastConsts.BROADCAST_BLUETOOTH_STATE_NONE.equals(action)----------------------------");
				ScanUtils.waitForDFU(mContext, new ScanUtils.OnReadyListener() {
					
					@Override
					public void onTimeOut() {
						// 超时
						if(mDfuListner!=null){
							Log.e(TAG, "waitForDFU onTimeOut()");
							mDfuListner.onResult(false);
							clear();
						}
					}
					
					@Override
					public void onReadyGo(BluetoothDevice device) {
						Log.e(TAG, "onReadyGo()");
						try {
							// Blocks the callback's thread for 5 s before the service starts; an
							// interrupt is swallowed and the service still starts.
							Thread.sleep(5000);
						} catch (Exception e) {
						}
						jumpToDFU();
					}
				});
                
			}
		}
	};

    /**
     * onProgram receives the raw EXTRA_DATA value of each progress broadcast, or 0 when it is
     * absent.
     */
    public interface OnDFUListner {
        public void onProgram(int progress);

        public void onResult(boolean isSuccess);
    }
}
