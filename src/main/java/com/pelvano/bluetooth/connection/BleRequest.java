/*
 * Holds the parameters of one GATT operation: the service, characteristic and descriptor it
 * targets, the bytes to write, an id and the Handler to notify; every field is public and set by
 * the constructor.
 */
package com.pelvano.bluetooth.connection;

import android.os.Handler;

import java.util.UUID;

public class BleRequest {

	public enum RequestType {
		CHARACTERISTIC_NOTIFICATION, READ_CHARACTERISTIC, READ_DESCRIPTOR, READ_RSSI, WRITE_CHARACTERISTIC, WRITE_DESCRIPTOR;
	}

	public UUID mServiceUuid;

	public UUID mCharacteristicUuid;

	public UUID mDescriptorUuid;

	public Handler mNotifyHandler;

	public RequestType mRequestType;

	public byte[] mData;

	public int mRequestId;

	/**
	 * Null UUIDs, data or handler are stored as given, with no check.
	 */
	public BleRequest(RequestType requestType, UUID serviceUuid,
			UUID characteristicUuid, UUID descriptionUuid, byte[] data,
			int requestId, Handler notifyHandler) {
		this.mRequestType = requestType;
		this.mServiceUuid = serviceUuid;
		this.mCharacteristicUuid = characteristicUuid;
		this.mDescriptorUuid = descriptionUuid;
		this.mNotifyHandler = notifyHandler;
		this.mData = data;
		this.mRequestId = requestId;
	}
}
