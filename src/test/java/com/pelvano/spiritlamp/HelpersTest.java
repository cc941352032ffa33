/*
 * Checks small helpers of the app and its Bluetooth SDK under Robolectric: language-change
 * reporting, BLE advertisement parsing, message-type and connection-state lookup, alarm
 * parcelling, the colour table in the settings database and the timeout helper. The LampStandIn
 * rule enables the adapter and the LE feature, and afterwards resets the connection state and the
 * database, so tests that share these singletons start alike.
 */
package com.pelvano.spiritlamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.pelvano.bluetooth.broadcast.LanguageChangeUtil;
import com.pelvano.bluetooth.connection.XwConnection;
import com.pelvano.bluetooth.entity.YimiColor;
import com.pelvano.bluetooth.message.YimiMessageType;
import com.pelvano.bluetooth.utils.TimeOutUtil;
import com.pelvano.spiritlamp.db.SettingDB;
import com.pelvano.spiritlamp.entity.AlarmData;
import com.pelvano.spiritlamp.scan.ScannerServiceParser;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Rule
    public final LampStandIn lamp = new LampStandIn();
    /**
     * Captured when the test instance is built, before any test changes it, because
     * Locale.setDefault is process-wide and tearDown puts this value back.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void languageIsReportedOnceAfterEachChange() {
        Locale.setDefault(Locale.ENGLISH);
        // The same locale gives 2 on the first call and 0 on the second, so the helper keeps the
        // last language it reported between calls; switching to Chinese then gives 1.
        assertEquals(2, LanguageChangeUtil.getCurrentLanguage(lamp.app));
        assertEquals(0, LanguageChangeUtil.getCurrentLanguage(lamp.app));
        Locale.setDefault(Locale.CHINESE);
        assertEquals(1, LanguageChangeUtil.getCurrentLanguage(lamp.app));
    }

    @Test
    public void advertisementParsing() throws Exception {
        ScannerServiceParser parser = ScannerServiceParser.getInstance();
        // 0x180d in the standard Bluetooth base UUID is the heart rate service, the one each
        // packet is searched for; 0x180f is the battery service.
        UUID heartRate = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
        // Flags, then a 16-bit service list of 0x180f and 0x180d (little-endian).
        parser.decodeDeviceAdvData(new byte[]{2, 1, 6, 5, 3, 0x0f, 0x18, 0x0d, 0x18}, heartRate);
        // Valid because the type 0x03 list (complete 16-bit UUIDs) holds 0x180d; the flags field
        // is stepped over by its length byte 2.
        assertTrue(parser.isValidSensor());
        // The parser is one shared instance, and false after the true above shows that each decode
        // replaces the earlier result.
        parser.decodeDeviceAdvData(new byte[]{3, 3, 0x0f, 0x18}, heartRate);
        assertFalse(parser.isValidSensor());
        // A field longer than the packet stops the parse.
        parser.decodeDeviceAdvData(new byte[]{9, 3, 0x0d, 0x18}, heartRate);
        assertFalse(parser.isValidSensor());

        // Length 5 covers type 0x08 (shortened local name) plus four letters, found after skipping
        // the flags field.
        assertEquals("Elfy", ScannerServiceParser.decodeDeviceName(new byte[]{2, 1, 6, 5, 8, 'E', 'l', 'f', 'y'}));
        // The type 0x09 field claims 9 bytes but only one follows, so no name is returned.
        assertNull(ScannerServiceParser.decodeDeviceName(new byte[]{2, 1, 6, 9, 9, 'E'}));
    }

    @Test
    public void sharedMessageBytesParseAsTheFirstDeclaredType() {
        assertEquals(YimiMessageType.RESPOND_DEVICE_TIME, YimiMessageType.parseByte((byte) 0x31));
        assertEquals(YimiMessageType.UNKNOWN, YimiMessageType.parseByte((byte) 0x00));
        // 7 is not a known state; reading it back gives STATE_NONE and the link counts as
        // disconnected.
        XwConnection.setConnectionState(7);
        assertEquals(XwConnection.STATE_NONE, XwConnection.GetConnectionState());
        assertTrue(XwConnection.isDisconnected());
    }

    @Test
    public void alarmDataSurvivesAParcel() {
        AlarmData alarm = new AlarmData((byte) 3, (byte) 7, (byte) 30, (byte) 0x1f, (byte) 1, 10, AlarmData.FROM_PC);
        alarm.setNotification("wake up");
        Parcel parcel = Parcel.obtain();
        alarm.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the first byte written.
        parcel.setDataPosition(0);

        AlarmData copy = AlarmData.CREATOR.createFromParcel(parcel);

        // Compared through toString, so only the fields toString prints are checked.
        assertEquals(alarm.toString(), copy.toString());
    }

    @Test
    public void deleteAllDataEmptiesTheColourTable() {
        List<YimiColor> colors = new ArrayList<YimiColor>();
        for (int i = 0; i < 7; i++) {
            YimiColor color = new YimiColor();
            color.index = i;
            colors.add(color);
        }
        SettingDB db = SettingDB.getInStance(lamp.app);
        // An empty table takes the seven rows and returns 1; a second insert of six rows returns
        // -1 and leaves the seven in place.
        assertEquals(1, db.insertYimiColorsModules(colors));
        assertEquals(-1, db.insertYimiColorsModules(colors.subList(0, 6)));
        assertEquals(7, db.queryYimiColors().size());

        db.deleteAllData();

        // After deleteAllData the query gives null, not an empty list.
        assertNull(db.queryYimiColors());
    }

    @Test
    public void timeOutFiresUnlessRemoved() {
        final int[] fired = {0};
        // Each TimeOutUtil schedules itself on construction; the second is cancelled at once, so
        // only the first can fire.
        new TimeOutUtil(() -> fired[0]++, 1000);
        new TimeOutUtil(() -> fired[0]++, 1000).removeCallBack();

        // The callbacks run on the main looper, so its clock is moved: at 999 ms nothing has run,
        // at 1000 ms exactly one has.
        LampStandIn.idle(999);
        assertEquals(0, fired[0]);
        LampStandIn.idle(1);
        assertEquals(1, fired[0]);
    }
}
