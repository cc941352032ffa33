/*
 * Reads BLE advertisement bytes as a run of fields, each made of a length byte (counting the type
 * byte but not itself), a type byte and data. decodeDeviceAdvData is used through the getInstance
 * singleton and walks all fields. It resets isValidSensor, then sets it when any listed 16-, 32-
 * or 128-bit service UUID's 16-bit value equals characters 4 to 8 of the required UUID string.
 * decodeDeviceName is static and returns the first local-name field as UTF-8 text, or null.
 */
package com.pelvano.spiritlamp.scan;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class ScannerServiceParser {

	private final static String TAG = "ScannerServiceParser";

	private int packetLength = 0;
	private boolean isValidSensor =false;
	private String requiredUUID;
	private static ScannerServiceParser instance = null;

	public static synchronized ScannerServiceParser getInstance(){
		if(instance == null){
			instance = new ScannerServiceParser(); 
		}
		return instance;
	}

	public boolean isValidSensor() {
		return this.isValidSensor;
	}

	public void decodeDeviceAdvData(byte[] data,UUID requiredUUID) throws Exception {
		isValidSensor = false;
		// A null requiredUUID throws here, before data is checked; a null data array only logs and
		// leaves isValidSensor false.
		this.requiredUUID = requiredUUID.toString();
		if (data != null) {
			packetLength = data.length;
			int currentPosition = 0; 
			while(currentPosition < packetLength){
				int fieldLength = data[currentPosition] & 0xff;
				if(fieldLength == 0){
					Log.i(TAG,"index: " + currentPosition + ", No more data exist in advertisement packet.");
					return;
				}
				// The field spans currentPosition through currentPosition+fieldLength, so that
				// last index must be inside the array: with 10 bytes, a length of 2 at index 8
				// would need index 10, so the walk ends.
				if(currentPosition + fieldLength >= packetLength){
					Log.w(TAG,"index: " + currentPosition + ", field length exceeds advertisement packet.");
					return;
				}
				currentPosition++;
				int fieldName = data[currentPosition];
				Log.i(TAG,"FiledLength: " + fieldLength + ", FieldName: " + fieldName);
				if (fieldName == SERVICES_MORE_AVAILABLE_16_BIT || fieldName == SERVICES_COMPLETE_LIST_16_BIT) {
					Log.i(TAG,"index: " + currentPosition + ", Service class 16 bit UUID exist.");
					// Data bytes run from currentPosition+1 to currentPosition+fieldLength-1; with
					// fieldLength 5 the loop reads pairs at +1 and +3, which is two UUIDs.
					for (int index = currentPosition + 1; index < currentPosition + fieldLength - 1; index +=2) {
						decodeService16BitUUID(data,index,2);
					}
				}else if(fieldName == SERVICES_MORE_AVAILABLE_32_BIT || fieldName == SERVICES_COMPLETE_LIST_32_BIT){
					Log.i(TAG,"index: " + currentPosition + ", Service class 32 bit UUID exist.");
					// Each 4-byte UUID is compared through its first two bytes, which are its low
					// 16 bits in little-endian order.
					for (int index = currentPosition + 1 ; index < currentPosition + fieldLength - 1; index +=4) {
						decodeService32BitUUID(data, index, 4);
					}

				}else if (fieldName == SERVICES_MORE_AVAILABLE_128_BIT || fieldName == SERVICES_COMPLETE_LIST_128_BIT) {
					Log.i(TAG,"index: " + currentPosition + ", Service class 128 bit UUID exist.");
					// A 128-bit UUID is compared through bytes 12 and 13 of its little-endian
					// form, which hold the 16-bit value of a UUID written 0000xxxx-...; a
					// fieldLength of 17 gives exactly one pass.
					for (int index = currentPosition + 1; index + 16 <= currentPosition + fieldLength; index +=16) {
						decodeService128BitUUID(data, index, 16);
					}
				}
				// After the increment, currentPosition points at the type byte, so adding
				// fieldLength lands on the next length byte: a field at 0 with length 2 moves the
				// walk to 3.
				currentPosition = currentPosition + fieldLength - 1 + 1;
			}

		} else {
			Log.w(TAG, "data is null.");
		}
	}

	private void decodeService16BitUUID(byte[] data,int startPosition,int serviceDataLength) throws Exception{//for 16 bit
		Log.i(TAG,"startPosition: " + startPosition + ", serviceDataLength: " + serviceDataLength);
		// Lowercase, zero-padded hex matches UUID.toString(): bytes 0xcd, 0xab give "abcd", which
		// matches a required UUID 0000abcd-0000-1000-8000-00805f9b34fb through substring(4,8).
		String serviceUUID = String.format("%04x", decodeUUID16(data,startPosition));
		String requireUUID = this.requiredUUID.substring(4,8);
		Log.i(TAG,"serviceUUID: " + serviceUUID + ", requireUUID: "  + requireUUID);
		if(serviceUUID.equals(requireUUID)){
			Log.i(TAG,"requiredUUID exists.");
			this.isValidSensor = true;
		}
	}

	private void decodeService32BitUUID(byte[] data,int startPosition,int serviceDataLength) throws Exception{

		Log.i(TAG,"startPosition: " + startPosition + ", serviceDataLength: " + serviceDataLength);
		String serviceUUID = String.format("%04x", decodeUUID16(data, startPosition + serviceDataLength - 4));
		String requireUUID = this.requiredUUID.substring(4,8);
		Log.i(TAG,"serviceUUID: " + serviceUUID + ", requireUUID: "  + requireUUID);
		if(serviceUUID.equals(requireUUID)){
			Log.i(TAG,"requiredUUID exists.");
			this.isValidSensor = true;
		}
	}

	private void decodeService128BitUUID(byte[] data,int startPosition,int serviceDataLength) throws Exception{
		Log.i(TAG,"startPosition: " + startPosition + ", serviceDataLength: " + serviceDataLength);
		String serviceUUID = String.format("%04x", decodeUUID16(data, startPosition + serviceDataLength - 4));
		String requireUUID = this.requiredUUID.substring(4,8);
		Log.i(TAG,"serviceUUID: " + serviceUUID + ", requireUUID: "  + requireUUID);
		if(serviceUUID.equals(requireUUID)){
			Log.i(TAG,"requiredUUID exists.");
			this.isValidSensor = true;
		}
	}

	private int decodeUUID16(byte[] data,int start){
		int b0 = (data[start] & 0xff);//取单个字节到整型里
		int b1 = (data[start + 1] & 0xff);
		return (b1 << 8 | b0 << 0);
	}

	/**
	 * Stops at the first shortened or complete local-name field, whichever comes first; a null
	 * array throws on data.length.
	 */
	public static String decodeDeviceName(byte[] data){
		String deviceName = null;
		int packetLength = data.length;
		int currentPosition = 0;
		while(currentPosition < packetLength){
			int fieldLength = data[currentPosition] & 0xff;
			if(fieldLength == 0){
				break;
			}
			if(currentPosition + fieldLength >= packetLength){
				break;
			}
			currentPosition++;
			int fieldName = data[currentPosition];
			if(fieldName == COMPLETE_LOCAL_NAME || fieldName == SHORTENED_LOCAL_NAME){
				// The text starts after the type byte and is fieldLength-1 bytes long, since the
				// length counts the type byte.
				deviceName = decodeLocalName(data,currentPosition+1, fieldLength-1);
				break;
			}
			currentPosition =  currentPosition + fieldLength - 1 + 1;
		}
		return deviceName;
	}

	public static String decodeLocalName(byte[] data,int start,int length){
		String deviceName = null;
		try {
			deviceName = new String(data,start,length,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG,"Unable to convert the complete local name to UTF-8",e);
		}catch (IndexOutOfBoundsException e) {
			Log.e(TAG,"Error when reading complete local name",e);
		}
		return deviceName;
	}

	private final static int SERVICES_MORE_AVAILABLE_16_BIT = 0x02;
	private final static int SERVICES_COMPLETE_LIST_16_BIT = 0x03;
	private final static int SERVICES_MORE_AVAILABLE_32_BIT = 0x04;
	private final static int SERVICES_COMPLETE_LIST_32_BIT = 0x05;
	private final static int SERVICES_MORE_AVAILABLE_128_BIT = 0x06;
	private final static int SERVICES_COMPLETE_LIST_128_BIT = 0x07;
	private final static int SHORTENED_LOCAL_NAME = 0x08;
	private final static int COMPLETE_LOCAL_NAME = 0x09;
}
