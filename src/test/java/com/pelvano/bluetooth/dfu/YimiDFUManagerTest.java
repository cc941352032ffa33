/*
 * Tests the firmware update and the scans it relies on under Robolectric with the LampStandIn
 * rule. An update is traced from executeUpgrate writing aa 07, through the lamp dropping its link
 * and advertising under a DFU name, to DfuService being started with the saved MAC and the file
 * path, and then run in-process until it reports a result. Further tests cover the refusals and
 * the 15 s time-out, a scan that is restarted after a manual stop, and waitForOTA matching the
 * saved MAC.
 */
package com.pelvano.bluetooth.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.pelvano.bluetooth.scan.BleDeviceScan;
import com.pelvano.bluetooth.scan.DeviceScan;
import com.pelvano.bluetooth.scan.ScanUtils;
import com.pelvano.bluetooth.utils.SharePreferencesUtils;
import com.pelvano.spiritlamp.LampStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuService;

@RunWith(RobolectricTestRunner.class)
public class YimiDFUManagerTest {

    @Rule
    public final LampStandIn lamp = new LampStandIn();
    private final List<Integer> progress = new ArrayList<Integer>();
    private final List<Boolean> results = new ArrayList<Boolean>();
    /**
     * Records every progress percentage and every result in order, so tests can check the first
     * entry, the 99th and the outcome.
     */
    private final YimiDFUManager.OnDFUListner listener = new YimiDFUManager.OnDFUListner() {
        @Override
        public void onProgram(int percent) {
            progress.add(percent);
        }

        @Override
        public void onResult(boolean isSuccess) {
            results.add(isSuccess);
        }
    };

    /** Starts the update and plays the lamp rebooting into its DFU mode; returns DfuService's start. */
    private Intent upgradeUntilDfuServiceStarts(String firmwarePath) {
        lamp.connect();
        // connect leaves the lamp linked with its MAC saved, which executeUpgrate needs; the
        // update opens by writing aa 07.
        assertTrue(YimiDFUManager.executeUpgrate(lamp.app, firmwarePath, listener));
        assertEquals("aa 07", lamp.written.get(0));
        lamp.dropLink();
        // The lamp reappears under another address and a DFU name, yet the started service is
        // given the saved MAC, as the first test checks.
        lamp.advertise(lamp.device("C0:4F:10:20:30:41", "VB10 Dfu"), "VB10 Dfu", -50);
        return shadowOf(lamp.app).getNextStartedService();
    }

    private void runDfuService(Intent intent) throws InterruptedException {
        // The service is run directly here; its progress and result reach the listener through
        // broadcasts delivered on the main looper.
        Robolectric.buildService(DfuService.class, intent).create().startCommand(0, 1);
        // Polls for up to 100 × 50 ms = 5 s, idling the looper each time, because the update runs
        // off the main thread.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(50);
            LampStandIn.idle(0);
        }
    }

    @Test
    public void upgradeSendsTheFirmwareToTheLampInDfuMode() throws Exception {
        File firmware = File.createTempFile("lamp", ".zip");
        try (FileOutputStream out = new FileOutputStream(firmware)) {
            out.write(new byte[1234]);
        }

        Intent start = upgradeUntilDfuServiceStarts(firmware.getPath());
        assertEquals(LampStandIn.MAC, start.getStringExtra(DfuService.EXTRA_DEVICE_ADDRESS));
        assertEquals(firmware.getPath(), start.getStringExtra(DfuService.EXTRA_FILE_PATH));
        runDfuService(start);

        // Progress goes up one percent per entry from 1, so the 99th entry is 99.
        assertEquals(Integer.valueOf(1), progress.get(0));
        assertEquals(Integer.valueOf(99), progress.get(98));
        assertEquals(List.of(true), results);
    }

    @Test
    public void unreadableFirmwareFailsTheUpgrade() throws Exception {
        // A missing file still starts the service, which fails before reporting any progress.
        runDfuService(upgradeUntilDfuServiceStarts("/no/such/firmware.zip"));

        assertTrue(progress.isEmpty());
        assertEquals(List.of(false), results);
    }

    @Test
    public void upgradeFailsWithoutASavedConnectedLampOrWhenTheLampStaysSilent() {
        // With no saved MAC, the update is refused at once.
        assertFalse(YimiDFUManager.executeUpgrate(lamp.app, "/firmware.zip", listener));

        SharePreferencesUtils.putString(lamp.app, SharePreferencesUtils.MAC, LampStandIn.MAC);
        // A saved MAC without a connected lamp is refused as well.
        assertFalse(YimiDFUManager.executeUpgrate(lamp.app, "/firmware.zip", listener));

        lamp.connect();
        assertTrue(YimiDFUManager.executeUpgrate(lamp.app, "/firmware.zip", listener));
        // 10 s pass with no reply, still short of the 15 s limit.
        LampStandIn.idle(10000);
        // Started again, the update waits its own 15 s.
        assertTrue(YimiDFUManager.executeUpgrate(lamp.app, "/firmware.zip", listener));
        // Now 16 s have passed since the first start and 6 s since the second.
        LampStandIn.idle(6000);
        assertEquals(List.of(false, false), results);
        // Brings the second start to its full 15 s.
        LampStandIn.idle(9000);

        assertEquals(List.of(false, false, false), results);
        // The failed update no longer listens.
        lamp.app.sendBroadcast(new Intent(DfuService.BROADCAST_PROGRESS).putExtra(DfuService.EXTRA_DATA, 50));
        LampStandIn.idle(0);
        assertTrue(progress.isEmpty());
    }

    @Test
    public void aScanStoppedAndStartedAgainRunsItsFull20Seconds() {
        final List<String> heard = new ArrayList<String>();
        // A dynamic proxy records the name of every IScanListener method that is called, whatever
        // the interface declares.
        DeviceScan.IScanListener listener = (DeviceScan.IScanListener) Proxy.newProxyInstance(
                DeviceScan.class.getClassLoader(), new Class<?>[]{DeviceScan.IScanListener.class},
                (proxy, method, args) -> heard.add(method.getName()));
        BleDeviceScan scan = new BleDeviceScan(lamp.app, BleDeviceScan.OTA_NAME);
        assertTrue(scan.isBluetoothValid());

        scan.scanDevice(listener);
        scan.stopScanDevice();
        // 10 s after the stop; the stopped scan's timer must not cut the new scan short.
        LampStandIn.idle(10000);
        scan.scanDevice(listener);
        LampStandIn.idle(19000);
        assertEquals(List.of("OnStopScanByHuman"), heard);
        // At 19 s only the manual stop has been reported; at 20 s the second scan ends with
        // OnScanNoDevice.
        LampStandIn.idle(1000);
        assertEquals(List.of("OnStopScanByHuman", "OnScanNoDevice"), heard);
    }

    @Test
    public void otaWaitFindsTheSavedLampOrTimesOut() {
        SharePreferencesUtils.putString(lamp.app, SharePreferencesUtils.MAC, LampStandIn.MAC);
        final List<String> heard = new ArrayList<String>();
        ScanUtils.OnReadyListener ready = new ScanUtils.OnReadyListener() {
            @Override
            public void onReadyGo(BluetoothDevice device) {
                heard.add(device.getAddress());
            }

            @Override
            public void onTimeOut() {
                heard.add("time out");
            }
        };

        ScanUtils.waitForOTA(lamp.app, ready);
        // A device at another address is ignored despite its OTA name; the saved MAC is reported
        // even though its signal is weaker.
        lamp.advertise(lamp.device("C0:00:00:00:00:09", "VB10_OTA"), "VB10_OTA", -40);
        lamp.advertise(lamp.device(LampStandIn.MAC, "VB10_OTA"), "VB10_OTA", -60);
        // A second wait while no lamp advertises times out within 20 s.
        ScanUtils.waitForOTA(lamp.app, ready);
        LampStandIn.idle(20000);

        assertEquals(List.of(LampStandIn.MAC, "time out"), heard);
    }
}
