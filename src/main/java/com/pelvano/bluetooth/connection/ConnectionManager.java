/*
 * Declares how a link to a BluetoothDevice is opened, closed, queried and used to send IMessage
 * objects, plus callbacks for the connecting, established and lost states.
 */
package com.pelvano.bluetooth.connection;

import android.bluetooth.BluetoothDevice;

import com.zensatix.healthdata.message.IMessage;

public interface ConnectionManager {

	public boolean sendMessage(IMessage message);

	public boolean connect(BluetoothDevice BluetoothDevice);

	public void disconnect();

	public boolean isConnected();

	interface ConnectionStateListener {
		public void onConnectionEstablished(BluetoothDevice bluetoothDevice, boolean isReconnection);

		public void onConnecting();

		public void onConnectionLost();
	}
}
