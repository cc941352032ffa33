/*
 * Drives the device scan screen under Robolectric, with LampStandIn sending advertisements to the
 * screen's running LE scans and playing the lamp once one is tapped. The tests follow the scan's
 * life: opening starts one scan behind a progress dialog, lamps are listed strongest first, and
 * the scan stops after 8 s, on a back press or when the screen is destroyed, while refresh clears
 * the list and scans again. Other tests cover the exits: no Bluetooth LE, a refused enable
 * request, a successful connection and a failed link.
 */
package com.pelvano.spiritlamp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvano.bluetooth.utils.SharePreferencesUtils;
import com.pelvano.spiritlamp.LampStandIn;
import com.pelvano.spiritlamp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanActivityTest {

    @Rule
    public final LampStandIn lamp = new LampStandIn();

    private DeviceScanActivity open() {
        // setup takes the screen through create, start and resume; idling the main looper then
        // runs what it posted while starting.
        DeviceScanActivity activity = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        LampStandIn.idle(0);
        return activity;
    }

    private String row(ListView list, int position, int id) {
        // Gives the list a 320 by 480 layout before asking its adapter for a fresh row view, whose
        // text view with the given id is read.
        list.measure(0, 0);
        list.layout(0, 0, 320, 480);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void scanListsElfyLampsStrongestFirst() {
        DeviceScanActivity activity = open();
        // Opening starts the scan, and the progress dialog shows while it runs.
        assertTrue(activity.progressDialog.isShowing());

        lamp.advertise(lamp.device("C0:00:00:00:00:01", "Elfy One"), "Elfy One", -70);
        lamp.advertise(lamp.device("C0:00:00:00:00:02", "Speaker"), "Speaker", -30);
        // No system name: the advertised local name counts.
        lamp.advertise(lamp.device("C0:00:00:00:00:03", null), "Elfy Two", -40);
        LampStandIn.idle(0);

        ListView list = activity.findViewById(R.id.deviceList);
        // Speaker is left out, so only the two Elfy names are listed; Elfy Two at -40 comes before
        // Elfy One at -70.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Elfy Two", row(list, 0, R.id.device_name));
        assertEquals("-40", row(list, 0, R.id.device_rssi));
        assertEquals("C0:00:00:00:00:01", row(list, 1, R.id.device_mac));

        // The scan ends after 8 s and closes the progress dialog.
        LampStandIn.idle(8000);
        // When the scan ends the screen drops its dialog reference, and no LE scan callback stays
        // registered with the adapter.
        assertNull(activity.progressDialog);
        assertTrue(shadowOf(lamp.adapter).getLeScanCallbacks().isEmpty());

        activity.findViewById(R.id.refresh_device).performClick();
        LampStandIn.idle(0);
        // Refresh empties both the adapter and the list view, shows the dialog again and registers
        // exactly one new scan callback, not a second one beside an old one.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, list.getCount());
        assertTrue(activity.progressDialog.isShowing());
        assertEquals(1, shadowOf(lamp.adapter).getLeScanCallbacks().size());
    }

    @Test
    public void backPressOnTheProgressDialogStopsTheScan() {
        DeviceScanActivity activity = open();

        // Back on the dialog cancels it, which stops the scan the same way the 8 s end does.
        activity.progressDialog.onBackPressed();
        LampStandIn.idle(0);

        assertNull(activity.progressDialog);
        assertTrue(shadowOf(lamp.adapter).getLeScanCallbacks().isEmpty());

        // A scan started again within 8 s runs its own full 8 s.
        LampStandIn.idle(5000);
        activity.findViewById(R.id.refresh_device).performClick();
        // Now 9000 ms have passed since the first scan began and 4000 ms since the second, so a
        // dialog still showing means the first scan's timer did not end the second.
        LampStandIn.idle(4000);
        assertTrue(activity.progressDialog.isShowing());
        assertEquals(1, shadowOf(lamp.adapter).getLeScanCallbacks().size());
    }

    @Test
    public void backButtonReturnsToTheMainScreenAndStopsTheScan() {
        ActivityController<DeviceScanActivity> screen = Robolectric.buildActivity(DeviceScanActivity.class).setup();
        DeviceScanActivity activity = screen.get();

        // The title back button starts MainActivity and finishes this screen.
        activity.findViewById(R.id.common_tilte_btn_back).performClick();

        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // By the end of pause, stop and destroy, no scan callback remains with the adapter.
        screen.pause().stop().destroy();
        assertTrue(shadowOf(lamp.adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void withoutBluetoothLeTheScreenClosesWithAToast() {
        shadowOf(lamp.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);

        // Only create is run, because the screen is already finishing after create when the LE
        // feature is missing.
        DeviceScanActivity activity = Robolectric.buildActivity(DeviceScanActivity.class).create().get();

        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedBluetoothRequestClosesTheScreenWithAToast() {
        DeviceScanActivity activity = open();

        // Called directly with a null result intent, so the screen must cope with no data for
        // request code 1.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);

        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.blue_not_open), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingALampConnectsToItAndClosesTheScreen() {
        DeviceScanActivity activity = open();
        lamp.advertise(lamp.device(LampStandIn.MAC, "Elfy Lamp"), "Elfy Lamp", -50);
        // Letting 8 s pass ends the scan first, so the list is fixed before position 0 is tapped.
        LampStandIn.idle(8000);
        ListView list = activity.findViewById(R.id.deviceList);

        list.performItemClick(null, 0, 0);
        // The dialog returns for the connection; accept then re-advertises the lamp, takes the
        // newest GATT link and offers the UART service so the app can finish.
        assertTrue(activity.progressDialog.isShowing());
        lamp.accept();

        assertEquals(activity.getString(R.string.connect_success), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Success stores the lamp's MAC in shared preferences and writes ENABLE_NOTIFICATION_VALUE
        // to the lamp's CCCD.
        assertEquals(LampStandIn.MAC, SharePreferencesUtils.getString(activity, SharePreferencesUtils.MAC));
        assertTrue(lamp.notificationsEnabled());
    }

    @Test
    public void failedLinkClosesTheProgressDialog() {
        DeviceScanActivity activity = open();
        lamp.advertise(lamp.device(LampStandIn.MAC, "Elfy Lamp"), "Elfy Lamp", -50);
        LampStandIn.idle(8000);

        ((ListView) activity.findViewById(R.id.deviceList)).performItemClick(null, 0, 0);
        // refuse reports status 133 with STATE_DISCONNECTED straight to the app's GATT callback.
        lamp.refuse();

        // The dialog is dropped and the screen stays open.
        assertNull(activity.progressDialog);
        assertFalse(activity.isFinishing());
    }
}
