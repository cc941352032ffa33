/*
 * Keeps one process-wide instance that owns the BleconnectionManager and listens to its connection
 * states. Link events update mConnectedDevice and are fanned out to every registered
 * IHealthDeviceCallback as ConnectionState numbers; on a new link the lamp's MAC and name are
 * saved and notifications are switched on with mNotifyHandler. Each notified value is wrapped in
 * an XResponse and passed first to the callbacks and then to HandleMessageUtils, which routes
 * answers to any waiting response or power listener. YimiHealthManager reaches the package-private
 * fields directly, and onDestroy drops the instance so the next getInstance builds a new one.
 */
package com.pelvano.bluetooth.service;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zensatix.healthdata.entity.ConnectionState;
import com.zensatix.healthdata.provider.IHealthDeviceCallback;
import com.pelvano.bluetooth.connection.BleconnectionManager;
import com.pelvano.bluetooth.connection.ConnectionManager;
import com.pelvano.bluetooth.message.XResponse;
import com.pelvano.bluetooth.utils.HandleMessageUtils;
import com.pelvano.bluetooth.utils.LogSDK;
import com.pelvano.bluetooth.utils.SharePreferencesUtils;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The SDK's one instance: owns the BLE link, hands its states and the device's messages to the
 * registered callbacks.
 */
public class YimiService implements ConnectionManager.ConnectionStateListener {

    private static final String TAG = "VB10Service";
    private static YimiService mInstance = null;

    public Context mContext;
    BleconnectionManager mBleconnectionManager;
    /**
     * Copy-on-write so the delivery loops never fail when a callback registers or unregisters
     * while values are being delivered.
     */
    Set<IHealthDeviceCallback> mCallbacks = new CopyOnWriteArraySet<IHealthDeviceCallback>();
    BluetoothDevice mConnectedDevice;

    /**
     * Every value the device notifies; the message type is the byte after the header.
     */
    private Handler mNotifyHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != BleconnectionManager.MESSAGE_CHARACTERISTIC_VALUE) {
                return;
            }
            byte[] value = msg.getData().getByteArray(BleconnectionManager.EXTRA_VALUE);
            // value[1] is the byte after the header and must exist; the frame cc 83 00 57 gives
            // type 0x83, which callbacks receive as the signed byte -125.
            XResponse response = new XResponse(value[1], ByteBuffer.wrap(value));
            for (IHealthDeviceCallback callback : mCallbacks) {
                callback.onResponse(response.getMessageType(), value);
            }
            // Runs after the callbacks, so response and power listeners see a value only once
            // every callback has seen it.
            HandleMessageUtils.getInstance().handleBleMessage(null, response);
        }
    };

    private YimiService(Context context) {
        mContext = context;
        HandleMessageUtils.getInstance().setContext(context);
        mBleconnectionManager = new BleconnectionManager(context);
        mBleconnectionManager.setConnectionStateListener(this);
    }

    /**
     * getInstance(null) returns the instance already made, or null.
     */
    public static synchronized YimiService getInstance(Context context) {
        // A null context never creates the instance; the application context is kept, so the
        // singleton holds no Activity.
        if (mInstance == null && context != null) {
            mInstance = new YimiService(context.getApplicationContext());
        }
        return mInstance;
    }

    public boolean sendMessage(byte[] data) {
        return mBleconnectionManager.sendMessage(data);
    }

    public void clearRequestQueue() {
        mBleconnectionManager.clearRequestQueue();
    }

    public void preventReconnect() {
        mBleconnectionManager.preventReconnect();
    }

    /**
     * Once the instance is dropped, a manager that still holds this service keeps using it, while
     * the next getInstance with a context builds a new one.
     */
    synchronized void onDestroy() {
        mBleconnectionManager.onDestroy();
        mCallbacks.clear();
        mInstance = null;
    }

    private void notifyConnectionState(int state) {
        for (IHealthDeviceCallback callback : mCallbacks) {
            callback.onDeviceConnectionStateChanged(state);
        }
    }

    @Override
    public void onConnectionEstablished(BluetoothDevice bluetoothDevice, boolean isReconnection) {
        LogSDK.e(TAG, "onConnectionEstablished isReconnection = " + isReconnection);
        // Set before saving and notifying, so a callback reacting to STATE_CONNECTED already finds
        // the device through getConnectedDevice.
        mConnectedDevice = bluetoothDevice;
        // DFU and OTA find the lamp again by the saved MAC.
        SharePreferencesUtils.putString(mContext, SharePreferencesUtils.MAC, bluetoothDevice.getAddress());
        SharePreferencesUtils.putString(mContext, SharePreferencesUtils.NAME, bluetoothDevice.getName());
        // Requested before callbacks hear STATE_CONNECTED; the handler passed in is the one that
        // later receives each notified value.
        mBleconnectionManager.enableNordicTxNotification(mNotifyHandler);
        notifyConnectionState(ConnectionState.STATE_CONNECTED);
    }

    @Override
    public void onConnecting() {
        notifyConnectionState(ConnectionState.STATE_CONNECTING);
    }

    @Override
    public void onConnectionLost() {
        // Cleared first, so getConnectedDevice and getDeviceInfo report no device when callbacks
        // hear STATE_DISCONNECTED.
        mConnectedDevice = null;
        notifyConnectionState(ConnectionState.STATE_DISCONNECTED);
    }
}
