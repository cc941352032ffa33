/*
 * Holds process-wide static flags for sync, background sync, first-time sync,
 * auto-connect-triggered sync and picture-taking state, each behind a static getter and setter.
 */
package com.pelvano.bluetooth.utils;

import android.util.Log;

public class LockUtils {

	private static String TAG = "LockUtils";
	/**
	 * With D false, setFirstTimeSynEnable takes its else branch and stores the value; if D were
	 * true, calls would only log and leave mIsFirstTimeEnable unchanged.
	 */
	private static boolean D = false;

	private static boolean mSynEnable = true;
	private static boolean mSynBackgroundEnable = false;
	/**
	 * Reads true until setFirstTimeSynEnable(false) is called.
	 */
	private static boolean mIsFirstTimeEnable = true;
	private static boolean isNowTakePicture = false;

	private static boolean isSynByAutoConnect = false;
	public static void setSynByAutoConnect(boolean isSynByAuto){
		isSynByAutoConnect = isSynByAuto;
	}
	public static boolean isSynByAutoConnect(){
		return isSynByAutoConnect;
	}

	public static void setSynEnable(boolean synEnable){
		mSynEnable = synEnable;
	}

	public static boolean isSynEnable(){
		return mSynEnable;
	}

	public static void setSynBackgroundEnable(boolean synEnable){
		mSynBackgroundEnable = synEnable;
	}


	public static boolean isSynBackgroundEnable(){
		return  mSynBackgroundEnable;

	}

	public static void setFirstTimeSynEnable(boolean isFirstTimeEnable){

		if(D){
			Log.e(TAG,"--if(D) -isFirstTimeEnable---"+isFirstTimeEnable );
		}else{
			// Logs at error level on every store.
			Log.e(TAG,"---isFirstTimeEnable---"+isFirstTimeEnable );
			mIsFirstTimeEnable =  isFirstTimeEnable;
		}
	}

	public static boolean isFirstTimeSynEnable(){
		return mIsFirstTimeEnable;
	}


	public static boolean isNowTakePicture(){
		return isNowTakePicture;
	}

	public static void setTakePictureEnable(boolean enble){
		isNowTakePicture = enble;
	}
}
