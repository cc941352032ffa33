/*
 * Lists nearby Bluetooth devices and connects to the one the user taps. refresh starts a scan
 * whose IScanListener callbacks post BluetoothStatus codes to baseHandler. The baseHandler
 * override then updates the RSSI-sorted devices list, the adapter and a progress dialog.
 * Connection states from YimiHealthManager's callback become the same codes, so a successful
 * connection closes the screen and a lost one hides the dialog. A new scan starts on every
 * onResume, and onDestroy stops the scan.
 */
package com.pelvano.spiritlamp.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatix.healthdata.entity.ConnectionState;
import com.zensatix.healthdata.provider.IHealthDeviceCallback;
import com.pelvano.bluetooth.service.YimiHealthManager;
import com.pelvano.spiritlamp.R;
import com.pelvano.spiritlamp.scan.DeviceScan;
import com.pelvano.spiritlamp.scan.DeviceScanFactory;
import com.pelvano.spiritlamp.view.wheel.CustomProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeviceScanActivity extends BaseActivity {

    /**
     * Reads the activity's devices list directly, so it must be notified after every change to
     * that list.
     */
    BluetoothDeviceAdapter bluetoothDeviceAdapter;
    DeviceScan deviceScan;
    /**
     * 打开蓝牙界面请求码
     */
    private static final int BLUETOOTH_ENABLE_REQUEST = 1;

    // 待连接的蓝牙设备和信号强度
    String deviceName;
    /**
     * Together with deviceName and mrssi, reset on each SCAN_START so no earlier selection
     * survives a rescan.
     */
    BluetoothDevice mdevice;
    int mrssi;

    ListView listView;
    YimiHealthManager yimiHealthManager;
    IHealthDeviceCallback healthDeviceCallback = new IHealthDeviceCallback() {

        @Override
        public void onResponse(int responseType, byte[] data) {
            Log.d("onResponse", "【 arg1 】" + responseType + "[byte[] arg1]");
        }

        @Override
        public void onErrorHappen(int errorCode, String message) {
            Log.d("onErrorHappen", "【 arg1 】" + errorCode + "【 arg1 】" + message);
        }

        @Override
        public void onDeviceConnectionStateChanged(int state) {
            Log.d("onDeviceConnectionStateChanged", state + "");
            // CONNECTING, CONNECTED, DISCONNECTED and UNKNOWN each become a message so the
            // reaction runs in baseHandler. UNKNOWN is handled like a disconnection, and any other
            // state is ignored.
            if (state == ConnectionState.STATE_CONNECTING) {
                baseHandler.sendEmptyMessage(BluetoothStatus.CONNECT_START.getMessage());
            } else if (state == ConnectionState.STATE_CONNECTED) {
                baseHandler.sendEmptyMessage(BluetoothStatus.CONNECTED.getMessage());
            } else if (state == ConnectionState.STATE_DISCONNECTED
                    || state == ConnectionState.STATE_UNKNOWN) {
                baseHandler.sendEmptyMessage(BluetoothStatus.CONNECT_LOST.getMessage());
            }
        }
    };

    /**
     * Each constant's code doubles as a Message.what value, for example SCANNEWDEVICE is 3.
     */
    public static enum BluetoothStatus {
        SCAN_START(1),
        SCANNING(2),
        SCANNEWDEVICE(3),
        SCANEND(4),
        SCANNODEVICE(5),
        CONNECT_START(6),
        CONNECTED(7),
        CONNECT_LOST(8),
        UNKNOWN(10086);

        int mcode;

        BluetoothStatus(int code) {
            mcode = code;
        }

        /**
         * Linear search over values(); a what with no match, say 9, returns UNKNOWN, which
         * baseHandler ignores through its default branch.
         */
        public static BluetoothStatus fromWhat(int what) {
            for (BluetoothStatus status : BluetoothStatus.values()) {
                if (status.mcode == what)
                    return status;
            }
            return UNKNOWN;
        }

        public int getMessage() {
            return mcode;
        }
    }

    public CustomProgressDialog progressDialog = null;
    /**
     * Pressing back on the progress dialog stops the running scan.
     */
    CustomProgressDialog.onDialogBackPressed dialogBackPressed = new CustomProgressDialog.onDialogBackPressed() {
        @Override
        public void onDialogBackPressedCallBack() {
            deviceScan.stopScanDevice();
        }
    };

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.act_devicescan);

        // The scanner is given baseHandler so it can post into the same message stream.
        deviceScan = DeviceScanFactory.creatDeviceScan(this, baseHandler);
        if (!deviceScan.isBluetoothValid()) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
                    .show();
            finish();
        }
        yimiHealthManager = new YimiHealthManager(this);
        // Registered once per activity instance, so connection callbacks arrive for the whole
        // lifetime of the screen.
        yimiHealthManager.register(healthDeviceCallback);
        // 获取device list框，对其进行初始化
        initListView();

    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Shared by baseHandler and the adapter; in this class it changes only inside baseHandler.
     */
    List<BlueDevice> devices = new ArrayList<BlueDevice>();

    @Override
    public void baseHandler(Message msg) {
        super.baseHandler(msg);
        BluetoothStatus status = BluetoothStatus.fromWhat(msg.what);
        switch (status) {
            // Each new scan shows the dialog and empties the list and the pending selection, so
            // results from an earlier scan never remain.
            case SCAN_START:
                showProgressDialog();
                devices.clear();
                bluetoothDeviceAdapter.notifyDataSetChanged();
                deviceName = null;
                mrssi = 0;
                mdevice = null;
                break;
            case SCANNEWDEVICE:
                BlueDevice temp = (DeviceScanActivity.BlueDevice) msg.obj;
                devices.add(temp);
                // Sorted by descending rssi after every insertion, so a device at -40 is listed
                // above one at -70. Row positions therefore shift as devices arrive, and a tap
                // uses the position current at that moment.
                Collections.sort(devices, new Comparator<BlueDevice>() {
                    public int compare(BlueDevice lhs, BlueDevice rhs) {
                        return lhs.rssi > rhs.rssi ? -1
                                : (lhs.rssi < rhs.rssi ? 1 : 0);
                    }
                });

                bluetoothDeviceAdapter.notifyDataSetChanged();
                break;
            // SCANNING, SCANNODEVICE, SCANEND and CONNECT_START reach the default branch; their
            // dialog closing is done in the scan listener instead.
            case CONNECT_LOST: {
                closeProgressDialog();
            }
            break;
            // A successful connection ends this screen.
            case CONNECTED: {
                Toast.makeText(this, getString(R.string.connect_success), Toast.LENGTH_SHORT).show();
                finish();
            }
            break;
            default:
                break;

        }

    }

    public void refresh() {
        // Queued before the scan starts, so on the same FIFO handler the clearing SCAN_START is
        // handled before any SCANNEWDEVICE the scan posts.
        baseHandler.obtainMessage(BluetoothStatus.SCAN_START.getMessage()).sendToTarget();
        // The listener posts messages rather than touching the list, so all list changes stay in
        // baseHandler.
        deviceScan.scanDevice(new DeviceScan.IScanListener() {

            @Override
            public void OnStopScanByHuman() {
                closeProgressDialog();
                Log.d("----", "---OnStopScanByHuman---");
            }

            @Override
            public void OnScanning() {
                closeProgressDialog();
                baseHandler.obtainMessage(BluetoothStatus.SCANNING.getMessage()).sendToTarget();
            }

            @Override
            public void OnScanNoDevice() {
                closeProgressDialog();
                baseHandler.obtainMessage(BluetoothStatus.SCANNODEVICE.getMessage()).sendToTarget();
            }

            @Override
            public void OnScanNewDevice(BluetoothDevice device, String adv,
                                        int rssi) {
                // 如果设备可用，则加入列表显示
                if (device != null) {
                    // Null devices are skipped; the adv string becomes the displayed name and the
                    // device address becomes the mac.
                    BlueDevice temp = new BlueDevice();
                    temp.mDevice = device;
                    temp.name = adv;
                    temp.mac = device.getAddress();
                    temp.rssi = rssi;
                    baseHandler.obtainMessage(BluetoothStatus.SCANNEWDEVICE.getMessage(), temp).sendToTarget();
                }
            }

            @Override
            public void OnScanEnd() {
                closeProgressDialog();
                baseHandler.obtainMessage(BluetoothStatus.SCANEND.getMessage()).sendToTarget();
            }
        });
    }


    /**
     * Dispatches by view id: refresh rescans, and the title back button opens MainActivity and
     * closes this screen.
     */
    public void viewOnClick(View view) {
        int i = view.getId();
        if (i == R.id.refresh_device) {
            refresh();
        } else if (i == R.id.common_tilte_btn_back) {//主界面的返回按钮
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Row model holding the device used for connect and the values shown in its row.
     */
    class BlueDevice {
        BluetoothDevice mDevice;
        String mac;
        String name;
        int rssi;
    }

    /**
     * Dismissed before super.onDestroy so the dialog window does not outlive the activity, and a
     * running scan is stopped with it.
     */
    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog window does not outlive the activity,
        // and a running scan is stopped with it.
        closeProgressDialog();
        deviceScan.stopScanDevice();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Bluetooth-enable request is handled; if the user declines, the screen closes.
        if (requestCode == BLUETOOTH_ENABLE_REQUEST
                && resultCode != RESULT_OK) {
            Toast.makeText(this, getString(R.string.blue_not_open), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Created lazily and reused while non-null; the isShowing check stops repeated calls from
     * showing it again.
     */
    protected void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(dialogBackPressed, this);
            progressDialog.setMessage("", false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    protected void closeProgressDialog() {
        // Clearing the field makes the next showProgressDialog build a fresh dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void initListView() {
        listView = (ListView) findViewById(R.id.deviceList);
        bluetoothDeviceAdapter = new BluetoothDeviceAdapter(this);
        listView.setAdapter(bluetoothDeviceAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap shows the dialog and starts connecting; the outcome arrives through
                // healthDeviceCallback as CONNECTED or CONNECT_LOST.
                if (devices != null && devices.get(position) != null) {
                    showProgressDialog();
                    yimiHealthManager.connect(devices.get(position).mDevice);
                }
            }
        });
    }

    class BluetoothDeviceAdapter extends BaseAdapter {
        private Context context;

        public BluetoothDeviceAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        /**
         * Rows are recycled: a new row is inflated and its TextViews are cached in a ViewHolder
         * tag, and a reused row reads them back from that tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(this.context).inflate(R.layout.bluetooth_devices_item, null);
                holder = new ViewHolder();
                //获取显示设备信息的TextView
                assert convertView != null;
                holder.deviceName = (TextView) convertView.findViewById(R.id.device_name);
                holder.deviceMac = (TextView) convertView.findViewById(R.id.device_mac);
                holder.deviceRssi = (TextView) convertView.findViewById(R.id.device_rssi);
                convertView.setTag(holder);
            } else {
                holder = (DeviceScanActivity.ViewHolder) convertView.getTag();
            }
            BlueDevice device = devices.get(position);
            holder.deviceName.setText(device.name);
            holder.deviceMac.setText(device.mac);
            // Concatenating with an empty string turns the int rssi into text for setText.
            holder.deviceRssi.setText(device.rssi + "");
            return convertView;
        }


    }

    /**
     * Static so that holders keep no reference to the activity.
     */
    static class ViewHolder {
        TextView deviceName;
        TextView deviceMac;
        TextView deviceRssi;
    }
}
