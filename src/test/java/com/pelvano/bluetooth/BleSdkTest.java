/*
 * Drives the SDK end to end under Robolectric through the LampStandIn rule, which records each
 * frame written to the lamp as a hex string in written, acknowledges writes, sends notifications
 * and drops the link. Each test connects through YimiHealthManager with one recording callback,
 * whose heard list captures responses and state changes as text, then checks what the lamp
 * received and what came back. Together the tests cover the connect sequence, each sendCommand
 * form, answer routing, reconnecting after a lost link, a user disconnect, the acknowledged write
 * queue, YimiCommand frames and YimiMessage framing.
 */
package com.pelvano.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.zensatix.healthdata.message.IMessage;
import com.zensatix.healthdata.provider.IHealthDeviceCallback;
import com.pelvano.bluetooth.command.YimiCommand;
import com.pelvano.bluetooth.entity.YimiColor;
import com.pelvano.bluetooth.entity.YimiDeviceInfo;
import com.pelvano.bluetooth.message.YimiMessage;
import com.pelvano.bluetooth.message.YimiMessageType;
import com.pelvano.bluetooth.service.YimiHealthManager;
import com.pelvano.bluetooth.utils.SharePreferencesUtils;
import com.pelvano.bluetooth.utils.YimiSDKConfig;
import com.pelvano.spiritlamp.LampStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.BufferOverflowException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleSdkTest {

    /**
     * Supplies the application context, the devices and the GATT link that each test works
     * against.
     */
    @Rule
    public final LampStandIn lamp = new LampStandIn();
    private YimiHealthManager manager;
    /**
     * Ordered log of callback events written as "state N" or "response N", so tests can compare
     * whole sequences.
     */
    private final List<String> heard = new ArrayList<String>();
    private final IHealthDeviceCallback callback = new IHealthDeviceCallback() {
        @Override
        public void onResponse(int responseType, byte[] data) {
            heard.add("response " + responseType);
        }

        @Override
        public void onErrorHappen(int errorCode, String message) {
        }

        @Override
        public void onDeviceConnectionStateChanged(int state) {
            heard.add("state " + state);
        }
    };

    private void connect() {
        manager = new YimiHealthManager(lamp.app);
        manager.register(callback);
        manager.connect(lamp.device(LampStandIn.MAC, "Elfy Lamp"));
        // The lamp accepts the pending link; in the first test this takes the reported state from
        // 1 to 3.
        lamp.accept();
    }

    @Test
    public void connectReachesConnectedSavesTheLampAndEnablesItsNotifications() {
        connect();

        // The two numbers are the states reported by onConnecting and then by
        // onConnectionEstablished, with nothing in between.
        assertEquals(Arrays.asList("state 1", "state 3"), heard);
        assertEquals(3, manager.getConnectionState());
        assertEquals(LampStandIn.MAC, SharePreferencesUtils.getString(lamp.app, SharePreferencesUtils.MAC));
        assertEquals("Elfy Lamp", SharePreferencesUtils.getString(lamp.app, SharePreferencesUtils.NAME));
        assertTrue(lamp.notificationsEnabled());
        assertEquals(LampStandIn.MAC, manager.getConnectedDevice().getAddress());
        assertEquals(LampStandIn.MAC, ((YimiDeviceInfo) manager.getDeviceInfo()).getMac());
    }

    @Test
    public void everySendCommandFormReachesTheLampAsItsBytes() {
        connect();
        // Frames as cc 63 00 followed by the body 01 02; the third byte stays 00 even with a
        // two-byte body.
        YimiMessage message = new YimiMessage(YimiMessageType.GET_BATTERY_LEVER);
        message.addBytes(new byte[]{1, 2});

        manager.sendCommand(message);
        // The list is sent one message at a time; a YimiMessage with no body still writes cc, its
        // type and a 00 byte.
        manager.sendCommand(Arrays.<IMessage>asList(new YimiMessage((byte) 0x62), new YimiMessage((byte) 0x64)));
        manager.sendCommand(new int[]{0xaa, 0x03});
        manager.sendCommand(new byte[]{(byte) 0xaa, 0x02});

        assertEquals(Arrays.asList("cc 63 00 01 02", "cc 62 00", "cc 64 00", "aa 03", "aa 02"), lamp.written);
    }

    @Test
    public void lampAnswersReachTheirCallbacks() {
        connect();
        final int[] power = {-1};
        final int[] rssi = {0};
        final List<byte[]> replies = new ArrayList<byte[]>();
        shadowOf(lamp.gatt).setRssi(-55);
        // The read goes through the GATT link, whose shadow returns the -55 set above.
        manager.getRssiFromDevice(value -> rssi[0] = value);
        // Writes the battery request aa 04 and waits for the lamp's answer.
        manager.getDevicePower(level -> power[0] = level);
        manager.sendCommand(new byte[]{(byte) 0xaa, 0x06}, replies::add);

        // One notification answers every waiting listener: the power listener gets the last byte,
        // 0x57, and the response listener gets the whole frame.
        lamp.notifyValue(0xcc, 0x83, 0x00, 0x57);

        assertEquals(Arrays.asList("aa 04", "aa 06"), lamp.written);
        // Index 2, because the two connect states come first; the type arrives as the signed byte
        // -125.
        assertEquals("response " + (byte) 0x83, heard.get(2));
        assertEquals(0x57, power[0]);
        assertEquals(-55, rssi[0]);
        assertArrayEquals(new byte[]{(byte) 0xcc, (byte) 0x83, 0x00, 0x57}, replies.get(0));
    }

    @Test
    public void lostLinkWithAutoReconnectArmsTheReconnectAlarm() {
        // Auto-reconnect is a static SDK setting, so it is turned on before connecting.
        YimiSDKConfig.setAutoReconnect(true);
        connect();

        // The lamp ends the link from its side, which counts as a lost link rather than a user
        // disconnect.
        lamp.dropLink();

        assertEquals("state 2", heard.get(heard.size() - 1));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) lamp.app.getSystemService(Context.ALARM_SERVICE));
        // The reconnect is scheduled as an alarm whose PendingIntent carries the reconnect
        // broadcast action.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals("com.lenovo.ble_reconnect_action", shadowOf(alarm.operation).getSavedIntent().getAction());
        // The alarm going off starts a new connect to the same lamp.
        lamp.app.sendBroadcast(new Intent("com.lenovo.ble_reconnect_action"));
        // Runs the main looper so the broadcast is delivered and the new connect reports its first
        // state.
        LampStandIn.idle(0);
        assertEquals("state 1", heard.get(heard.size() - 1));
    }

    @Test
    public void userDisconnectStopsReconnecting() {
        YimiSDKConfig.setAutoReconnect(true);
        connect();

        manager.disconnect();

        assertEquals("state 2", heard.get(heard.size() - 1));
        assertEquals(0, manager.getConnectionState());
        // A user disconnect schedules no reconnect alarm, unlike the lost link in the test above.
        assertTrue(shadowOf((AlarmManager) lamp.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());

        // Disconnecting during the address scan that a connect starts opens no link afterwards.
        BluetoothDevice device = lamp.device(LampStandIn.MAC, "Elfy Lamp");
        // Counts the GATT links already opened to the device, so any new link after the disconnect
        // would show up.
        int links = shadowOf(device).getBluetoothGatts().size();
        manager.connect(device);
        manager.disconnect();
        // Lets 2 s of queued work run, giving a pending scan the time it would need to open a
        // link.
        LampStandIn.idle(2000);
        assertEquals(links, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void requestsWaitInTheQueueForTheLampsAcknowledgement() {
        connect();
        // The lamp holds back its acknowledgements, so each request has to wait in the queue.
        lamp.holdAcks = true;

        YimiCommand.sendTrunOff();
        YimiCommand.sendTrunOn();
        YimiCommand.sendGetDeviceVersion();
        // Only the first of the three requests is written: turning off is aa 03, turning on is aa
        // 02.
        assertEquals(Arrays.asList("aa 03"), lamp.written);

        // One acknowledgement releases exactly one more request.
        lamp.ackWrite();
        assertEquals(Arrays.asList("aa 03", "aa 02"), lamp.written);

        // Cleared requests are never sent, and the next one goes out at once.
        YimiCommand.clearRequestQueue();
        YimiCommand.sendGetDeviceBattery();
        // The version request cleared from the queue never appears, while aa 04 goes out even
        // though the acknowledgement for aa 02 is still held.
        assertEquals(Arrays.asList("aa 03", "aa 02", "aa 04"), lamp.written);
    }

    @Test
    public void commandFrames() {
        connect();
        List<YimiColor> colors = new ArrayList<YimiColor>();
        // Seven colours in all: the fourth is black and the fifth is switched off by flag 0, so
        // the frame shows both kinds being left out.
        int[] rgb = {0xFFFFFFFF, 0xFF808000, 0xFF00FF30, 0xFF000000, 0xFF3000FF, 0xFFEA00FF, 0xFFFF0000};
        for (int i = 0; i < 7; i++) {
            YimiColor color = new YimiColor();
            color.RGB = rgb[i];
            color.flag = i == 4 ? 0 : 1;
            colors.add(color);
        }

        // Slots from the third byte: each colour as 4-bit R, G, B; black and switched-off
        // colours are left out, then 00 00 turns the lamp off.
        assertTrue(YimiCommand.sendSetColors(colors, true));
        // Six colours are refused: the call returns false, and only one colour frame is expected
        // below.
        assertFalse(YimiCommand.sendSetColors(colors.subList(0, 6), true));
        // 08:30 and 19:05 are sent as the bytes 08 1e 13 05, that is 8, 30, 19 and 5.
        YimiCommand.sendSetTheAutoLighTime("08:30", "19:05");
        // ff:ff on both times goes out as four ff bytes.
        YimiCommand.sendSetTheAutoLighTime("ff:ff", "ff:ff");
        // This and the next two malformed times write nothing, since only two time frames are
        // expected: a single-digit hour, ff:ff mixed with a real time, and a misplaced colon are
        // all rejected.
        YimiCommand.sendSetTheAutoLighTime("8:30", "19:05");
        YimiCommand.sendSetTheAutoLighTime("ff:ff", "19:05");
        YimiCommand.sendSetTheAutoLighTime("0:830", "19:05");
        // Selects colour 2 with the frame aa 12 02.
        YimiCommand.sendCurrentColor((byte) 2);

        assertEquals(Arrays.asList(
                "aa 15 0a aa 05 50 00 a1 09 0a 0a 00 00 00 ff ff ff ff ff",
                "aa 0a 08 1e 13 05",
                "aa 0a ff ff ff ff",
                "aa 12 02"), lamp.written);
    }

    @Test
    public void messageFraming() {
        // FIND_PHONE frames as cc 3b 00 with an empty body.
        YimiMessage message = new YimiMessage(YimiMessageType.FIND_PHONE);
        assertArrayEquals(new byte[]{(byte) 0xcc, 0x3b, 0}, message.getBytes());
        message.addBytes((byte) 7);
        message.addBytes(new byte[]{8, 9});
        assertArrayEquals(new byte[]{(byte) 0xcc, 0x3b, 0, 7, 8, 9}, message.getBytes());
        // The body keeps its place, so it can grow after a getBytes.
        message.addBytes(java.nio.ByteBuffer.wrap(new byte[14]));
        assertEquals(20, message.getBytes().length);
        try {
            // The body buffer holds 17 bytes, so one more byte overflows it.
            message.addBytes((byte) 1);
            throw new AssertionError("body grew past 17 bytes");
        } catch (BufferOverflowException expected) {
        }
    }
}
