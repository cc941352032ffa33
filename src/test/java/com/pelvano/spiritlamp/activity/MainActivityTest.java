/*
 * Drives the main screen under Robolectric with native graphics, so drawing and touch geometry on
 * the colour ring and the picker use real sizes and pixels. Most tests connect first through
 * LampStandIn, which records each write the app sends to the lamp as a hex string in lamp.written,
 * and then compare that list with exact byte strings. The tests cover the defaults and stored
 * settings shown on opening, the Bluetooth prompt dialog, the lamp button, the on and off time
 * wheels, the auto switch, the colour ring with its picker, and a notification from the lamp
 * reaching the app's receiver.
 */
package com.pelvano.spiritlamp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvano.bluetooth.entity.YimiColor;
import com.pelvano.bluetooth.utils.SharePreferencesUtils;
import com.pelvano.spiritlamp.LampStandIn;
import com.pelvano.spiritlamp.R;
import com.pelvano.spiritlamp.db.SettingDB;
import com.pelvano.spiritlamp.view.switchbutton.ColorsCircleView;
import com.pelvano.spiritlamp.view.switchbutton.SwitchButton;
import com.pelvano.spiritlamp.view.wheel.WheelView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Rule
    public final LampStandIn lamp = new LampStandIn();

    private MainActivity open() {
        // setup takes the screen to resumed; the idle then runs what it posted while starting.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LampStandIn.idle(0);
        return activity;
    }

    private MainActivity openConnected() {
        // Connects before the screen opens, so it starts with a live link and shows no connect
        // prompt.
        lamp.connect();
        return open();
    }

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Touches the centre of a colour's radio (or of its square) as the ring is drawn on screen. */
    private void touchRing(MainActivity activity, int index, boolean square) {
        ColorsCircleView ring = activity.findViewById(R.id.colorsCircl);
        ring.draw(new Canvas(Bitmap.createBitmap(ring.getWidth(), ring.getHeight(), Bitmap.Config.ARGB_8888)));
        int width = ring.getWidth();
        // width / 12 is integer division before it becomes a float. For a 1080 px ring, side is
        // 90, the radio radius is 540 - 270 - 36 = 234 and the square radius is 540 - 60 - 90 =
        // 390.
        float side = width / 12;
        float radius = square ? width / 2 - 2 * side / 3 - side : width / 2 - 3 * side - 2 * side / 5;
        // Each colour sits 51.4 degrees (about a seventh of a turn) further clockwise from the
        // top: sine moves x right and the negated cosine moves y up from the centre, so index 0 is
        // straight above it.
        double angle = Math.toRadians(51.4f * index);
        float x = (float) (width / 2 + radius * Math.sin(angle));
        float y = (float) (ring.getHeight() / 2 - radius * Math.cos(angle));
        touch(ring, x, y);
    }

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at one point make a tap; the idle runs whatever the tap posted.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        LampStandIn.idle(0);
    }

    @Test
    public void mainScreenOpensWithTheDefaultsAndTheConnectPrompt() {
        MainActivity activity = open();

        // Nothing is stored yet, so the seven colours, both 19:00 times and the unchecked switch
        // all come from the screen's defaults.
        assertEquals(7, activity.colors.size());
        assertEquals(0xFFFFF000, activity.colors.get(1).RGB);
        assertEquals("19:00", text(activity, R.id.trun_on_time));
        assertEquals("19:00", text(activity, R.id.trun_off_time));
        assertFalse(((SwitchButton) activity.findViewById(R.id.swtich_button)).isChecked());
        // The colour area is laid out as a square as wide as the display.
        View square = activity.findViewById(R.id.second_layout);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, square.getWidth());
        assertEquals(width, square.getHeight());
        // With the adapter on but no link, the prompt asks to connect.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(activity.getString(R.string.main_bluetooth_connect),
                ((TextView) prompt.findViewById(R.id.bluetooth_state_note)).getText().toString());
    }

    @Test
    public void mainScreenShowsTheStoredColoursTimesAndSwitch() {
        // The first open supplies the default list; the changed copy is stored before a second
        // open reads it back.
        List<YimiColor> stored = open().colors;
        stored.get(3).RGB = 0xFF123456;
        stored.get(3).flag = 0;
        SettingDB.getInStance(lamp.app).insertYimiColorsModules(stored);
        SharePreferencesUtils.putString(lamp.app, SharePreferencesUtils.TRUN_ON_TIME, "06:45");
        SharePreferencesUtils.putBoolean(lamp.app, SharePreferencesUtils.TRUN_OFF_ON_SWITCH, true);

        MainActivity activity = open();

        assertEquals(0xFF123456, activity.colors.get(3).RGB);
        assertEquals(0, activity.colors.get(3).flag);
        assertEquals("06:45", text(activity, R.id.trun_on_time));
        assertTrue(((SwitchButton) activity.findViewById(R.id.swtich_button)).isChecked());
    }

    @Test
    public void bluetoothOffPromptAsksToTurnItOnAndIgnoresTheBackKey() {
        // With the adapter off, the same prompt dialog shows the turn-on text instead.
        shadowOf(lamp.adapter).setEnabled(false);
        MainActivity activity = open();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.main_bluetooth_dienble),
                ((TextView) prompt.findViewById(R.id.bluetooth_state_note)).getText().toString());

        // A full back key press leaves the prompt showing, so it cannot be dismissed that way.
        prompt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        prompt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(prompt.isShowing());

        // Its button asks for Bluetooth through ACTION_REQUEST_ENABLE for a result and closes the
        // prompt.
        prompt.findViewById(R.id.bluetooth_btn).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertFalse(prompt.isShowing());
    }

    @Test
    public void connectButtonOpensTheScanScreen() {
        MainActivity activity = open();

        ShadowDialog.getLatestDialog().findViewById(R.id.bluetooth_btn).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceScanActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void lostLinkShowsTheConnectPromptAgain() {
        openConnected();
        // A live link at opening means no dialog is shown at all.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // Dropping the link brings the prompt back with its Connect button.
        lamp.dropLink();

        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Connect", ((TextView) prompt.findViewById(R.id.bluetooth_btn)).getText().toString());
    }

    @Test
    public void lampButtonAlternatesOffAndOn() {
        MainActivity activity = openConnected();

        // Two clicks give two different writes, aa 03 then aa 02, so the button flips its state on
        // each press.
        activity.findViewById(R.id.true_off_on_btn).performClick();
        activity.findViewById(R.id.true_off_on_btn).performClick();

        assertEquals(Arrays.asList("aa 03", "aa 02"), lamp.written);
    }

    @Test
    public void onTimeWheelsStoreAndSendTheTimeWhileAutoIsOn() {
        SharePreferencesUtils.putString(lamp.app, SharePreferencesUtils.TRUN_ON_TIME, "06:45");
        SharePreferencesUtils.putString(lamp.app, SharePreferencesUtils.TRUN_OFF_TIME, "22:10");
        SharePreferencesUtils.putBoolean(lamp.app, SharePreferencesUtils.TRUN_OFF_ON_SWITCH, true);
        // Times and switch are stored before opening, so the wheels and the auto state start from
        // them.
        MainActivity activity = openConnected();

        activity.findViewById(R.id.common_lmap_open_time).performClick();
        View wheels = shadowOf(lamp.app).getLatestPopupWindow().getContentView();
        WheelView hour = wheels.findViewById(R.id.turnon_hour);
        WheelView minute = wheels.findViewById(R.id.turnon_minute);
        // The wheels start at the stored 06:45.
        assertEquals(6, hour.getValue());
        assertEquals(45, minute.getValue());
        hour.setValue(7);
        minute.setValue(5);
        wheels.findViewById(R.id.btn_sure).performClick();

        assertEquals("07:05", SharePreferencesUtils.getString(activity, SharePreferencesUtils.TRUN_ON_TIME));
        assertEquals("07:05", text(activity, R.id.trun_on_time));
        // With auto on, confirming sends one write holding the new 07 05 and then the stored off
        // time 22:10 as hex 16 0a (0x16 = 22, 0x0a = 10).
        assertEquals(Arrays.asList("aa 0a 07 05 16 0a"), lamp.written);
    }

    @Test
    public void offTimeIsOnlyStoredWhileAutoIsOff() {
        MainActivity activity = openConnected();

        activity.findViewById(R.id.common_lmap_close_time).performClick();
        PopupWindow popup = shadowOf(lamp.app).getLatestPopupWindow();
        View wheels = popup.getContentView();
        // Nothing is stored, so the off wheels start at the default hour 19 and only the minute is
        // changed.
        assertEquals(19, ((WheelView) wheels.findViewById(R.id.turnoff_hour)).getValue());
        ((WheelView) wheels.findViewById(R.id.turnoff_minute)).setValue(30);
        wheels.findViewById(R.id.btn_sure).performClick();

        assertEquals("19:30", SharePreferencesUtils.getString(activity, SharePreferencesUtils.TRUN_OFF_TIME));
        assertEquals("19:30", text(activity, R.id.trun_off_time));
        assertFalse(popup.isShowing());
        // Auto is off, so the new time is stored and shown but nothing is written to the lamp.
        assertTrue(lamp.written.isEmpty());
    }

    @Test
    public void autoSwitchSendsTheStoredTimesThenClearsThem() {
        SharePreferencesUtils.putString(lamp.app, SharePreferencesUtils.TRUN_ON_TIME, "07:05");
        SharePreferencesUtils.putString(lamp.app, SharePreferencesUtils.TRUN_OFF_TIME, "19:00");
        MainActivity activity = openConnected();
        View autoSwitch = activity.findViewById(R.id.swtich_button);

        // The first click turns auto on and sends the stored times, 07 05 and 19:00 as 13 00; the
        // second turns it off and sends ff in all four time bytes.
        autoSwitch.performClick();
        assertTrue(SharePreferencesUtils.getBoolean(activity, SharePreferencesUtils.TRUN_OFF_ON_SWITCH));
        autoSwitch.performClick();

        assertFalse(SharePreferencesUtils.getBoolean(activity, SharePreferencesUtils.TRUN_OFF_ON_SWITCH));
        assertEquals(Arrays.asList("aa 0a 07 05 13 00", "aa 0a ff ff ff ff"), lamp.written);
    }

    @Test
    public void autoSwitchWithoutStoredTimesSendsNoTimes() {
        MainActivity activity = openConnected();

        // With no stored times, turning auto on sends the same all-ff write that turning it off
        // sends in the test above.
        activity.findViewById(R.id.swtich_button).performClick();

        assertEquals(Arrays.asList("aa 0a ff ff ff ff"), lamp.written);
    }

    @Test
    public void colourRadioTogglesSavesAndSendsTheColours() {
        MainActivity activity = openConnected();

        // Colour 2's radio is on before the tap, so the tap switches it off (flag 0) while all
        // seven rows stay saved.
        touchRing(activity, 2, false);

        List<YimiColor> saved = SettingDB.getInStance(activity).queryYimiColors();
        assertEquals(7, saved.size());
        assertEquals(0, saved.get(2).flag);
        // The tap writes the colour list and then aa 12 with the toggled index 02.
        assertEquals(Arrays.asList("aa 15 0a aa 0a 90 00 8a 01 0a 09 0a 0a 00 00 00 ff ff ff", "aa 12 02"),
                lamp.written);

        // Turning it on again points the lamp at that colour among the ones switched on.
        touchRing(activity, 2, false);
        assertEquals(1, SettingDB.getInStance(activity).queryYimiColors().get(2).flag);
        // The first tap left two entries, so index 3 is a later write of the second tap.
        assertEquals("aa 12 02", lamp.written.get(3));
    }

    @Test
    public void lastColourSwitchedOffPointsAtTheLastOneOn() {
        MainActivity activity = openConnected();

        // With colour 6 switched off, the second write names 05, the last colour still on.
        touchRing(activity, 6, false);

        assertEquals("aa 12 05", lamp.written.get(1));
    }

    @Test
    public void colourPickerConfirmSavesThePickedColourAndCancelOnlyCloses() {
        MainActivity activity = openConnected();

        // Touching the square rather than the radio of colour 4 opens the picker dialog; the tap
        // at the range's centre picks 0xFFFF8C1A.
        touchRing(activity, 4, true);
        Dialog picker = ShadowDialog.getLatestDialog();
        View range = picker.findViewById(R.id.iv_color_range);
        touch(range, range.getWidth() / 2f, range.getHeight() / 2f);
        // The dark marker is drawn where the finger went down.
        View colourPicker = picker.findViewById(R.id.cpv);
        View parent = (View) colourPicker.getParent();
        Bitmap shown = Bitmap.createBitmap(parent.getWidth(), parent.getHeight(), Bitmap.Config.ARGB_8888);
        parent.draw(new Canvas(shown));
        // The pixel read is 8 px right of and below the centre touch, in the parent's coordinates
        // counted from the picker view's left and top.
        assertEquals(0xFF212121, shown.getPixel(colourPicker.getLeft() + range.getWidth() / 2 + 8,
                colourPicker.getTop() + range.getHeight() / 2 + 8));
        // Confirming closes the dialog, saves the colour in the list and the database, and writes
        // the colour list and then aa 12 04.
        picker.findViewById(R.id.sure_btn).performClick();

        assertFalse(picker.isShowing());
        assertEquals(0xFFFF8C1A, activity.colors.get(4).RGB);
        assertEquals(0xFFFF8C1A, SettingDB.getInStance(activity).queryYimiColors().get(4).RGB);
        assertEquals(Arrays.asList("aa 15 0a aa 0a 90 00 a1 00 8a 0a 51 09 0a 0a 00 00 00 ff", "aa 12 04"),
                lamp.written);

        // Cancel on colour 5's picker closes it with no new write, so the count stays at 2.
        touchRing(activity, 5, true);
        picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.cancel_btn).performClick();
        assertFalse(picker.isShowing());
        assertEquals(2, lamp.written.size());
    }

    @Test
    public void colourPickerTakesTheTouchedColourWhenTheRangeIsOffsetAndShownLarger() {
        MainActivity activity = openConnected();
        touchRing(activity, 4, true);
        Dialog picker = ShadowDialog.getLatestDialog();
        ImageView range = picker.findViewById(R.id.iv_color_range);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) range.getLayoutParams();
        // The range is moved 40 px in and made 60 px larger, and FIT_XY stretches its bitmap to
        // the new size, so view positions no longer equal bitmap pixels.
        params.leftMargin = params.topMargin = 40;
        params.width = params.height = range.getWidth() + 60;
        range.setScaleType(ImageView.ScaleType.FIT_XY);
        range.requestLayout();
        LampStandIn.idle(0);
        // Half the new width: the finger goes down at radius / 10 and ends 3 px short of the right
        // edge, on the centre line; for a 300 px range that is x 15 and then 297, at y 150.
        int radius = range.getWidth() / 2;

        long now = SystemClock.uptimeMillis();
        range.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, radius / 10f, radius, 0));
        // Dragged to the right edge, past the bitmap's last column.
        range.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 2 * radius - 3, radius, 0));
        range.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 2 * radius - 3, radius, 0));
        picker.findViewById(R.id.sure_btn).performClick();

        // The expected colour is the one the centred tap gave in the test above.
        assertEquals(0xFFFF8C1A, activity.colors.get(4).RGB);
    }

    @Test
    public void findPhoneFromTheLampReachesTheDeviceResponseReceiver() {
        openConnected();

        // The value reaches the app as a change of the RX characteristic; only the receiver's log
        // line is checked, not what follows from it.
        lamp.notifyValue(0xcc, 0x3b, 0x00);

        assertTrue(ShadowLog.getLogsForTag("DeviceResponeReceiver").stream()
                .anyMatch(log -> log.msg.contains("BROADCAST_FIND_PHONE")));
    }
}
