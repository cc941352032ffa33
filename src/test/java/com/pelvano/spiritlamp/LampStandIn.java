package com.pelvano.spiritlamp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.pelvano.bluetooth.connection.XwConnection;
import com.pelvano.bluetooth.gattattributes.GattCharacteristic;
import com.pelvano.bluetooth.gattattributes.GattDescriptor;
import com.pelvano.bluetooth.gattattributes.GattService;
import com.pelvano.bluetooth.service.YimiHealthManager;
import com.pelvano.bluetooth.service.YimiService;
import com.pelvano.bluetooth.utils.SdkUtils;
import com.pelvano.bluetooth.utils.YimiSDKConfig;
import com.pelvano.spiritlamp.db.DBHelper;
import com.pelvano.spiritlamp.db.SettingDB;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test stand-in for the lamp, a BLE device, played through Robolectric's Bluetooth shadows: it
 * advertises to running LE scans, accepts the GATT link with the Nordic UART service, records
 * what the app writes and notifies values back. As a test rule it also does the host's part (a
 * phone with an enabled Bluetooth LE adapter) and drops the app's process-wide state afterwards.
 */
public class LampStandIn extends ExternalResource {

    public static final String MAC = "C0:4F:10:20:30:40";

    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter =
            ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    public final List<String> written = new ArrayList<String>();
    public BluetoothGatt gatt;
    /** While set, the lamp takes writes but holds back their acknowledgements. */
    public boolean holdAcks;
    private final List<BluetoothGattCharacteristic> heldAcks = new ArrayList<BluetoothGattCharacteristic>();
    private BluetoothGattCallback appCallback;
    private final BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(GattCharacteristic.NORDIC_RX_DATA,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);

    public LampStandIn() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    public BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    /** Sends one advertisement, with the name as its complete local name, to every running LE scan. */
    public void advertise(BluetoothDevice device, String advertisedName, int rssi) {
        byte[] name = advertisedName.getBytes();
        byte[] record = new byte[name.length + 3];
        record[0] = (byte) (name.length + 1);
        record[1] = 0x09;
        System.arraycopy(name, 0, record, 2, name.length);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
        }
    }

    /**
     * Plays the lamp once the app has asked for it: answers the 1.5 s address scan, takes the
     * GATT link, offers its service and lets the app finish connecting.
     */
    public void accept() {
        ShadowBluetoothGatt shadowGatt = answerScan();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                written.add(SdkUtils.byteArrayToHexString(c.getValue()));
                if (holdAcks) {
                    heldAcks.add(c);
                } else {
                    appCallback.onCharacteristicWrite(g, c, status);
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                appCallback.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                appCallback.onReadRemoteRssi(g, rssi, status);
            }
        });
        BluetoothGattService service = new BluetoothGattService(GattService.NORDIC_RX_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(GattCharacteristic.NORDIC_TX_DATA,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        rx.addDescriptor(new BluetoothGattDescriptor(GattDescriptor.CLIENT_CHARACTERISTIC_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(rx);
        shadowGatt.notifyConnection(MAC);
        idle(0);
    }

    /** Connects the app to the lamp through the SDK, as the scan screen does. */
    public void connect() {
        new YimiHealthManager(app).connect(device(MAC, "Elfy Lamp"));
        accept();
    }

    /** Answers the address scan, then fails the link as a lamp out of reach does. */
    public void refuse() {
        answerScan();
        appCallback.onConnectionStateChange(gatt, 133, BluetoothGatt.STATE_DISCONNECTED);
        idle(0);
    }

    private ShadowBluetoothGatt answerScan() {
        BluetoothDevice lamp = device(MAC, "Elfy Lamp");
        advertise(lamp, "Elfy Lamp", -40);
        idle(0);
        List<BluetoothGatt> gatts = shadowOf(lamp).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        appCallback = shadowGatt.getGattCallback();
        return shadowGatt;
    }

    /** True once the app has written ENABLE_NOTIFICATION_VALUE to the lamp's CCCD. */
    public boolean notificationsEnabled() {
        return Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                rx.getDescriptor(GattDescriptor.CLIENT_CHARACTERISTIC_CONFIGURATION).getValue());
    }

    @SuppressWarnings("deprecation")
    public void notifyValue(int... value) {
        byte[] bytes = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            bytes[i] = (byte) value[i];
        }
        rx.setValue(bytes);
        appCallback.onCharacteristicChanged(gatt, rx);
        idle(0);
    }

    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(MAC);
        idle(0);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Acknowledges the writes held back while holdAcks was set, one at a time. */
    public void ackWrite() {
        appCallback.onCharacteristicWrite(gatt, heldAcks.remove(0), BluetoothGatt.GATT_SUCCESS);
    }

    /** Drops the app's process-wide state, as a new process starts without it. */
    @Override
    protected void after() {
        YimiSDKConfig.setAutoReconnect(false);
        if (YimiService.getInstance(null) != null) {
            new YimiHealthManager(app).onDestroy();
        }
        XwConnection.setConnectionState(XwConnection.STATE_NONE);
        SettingDB.getInStance(app).clear();
        DBHelper.clear();
    }
}
