/*
 * Holds the intent action strings for broadcasts about device events: taking a photo, rejecting or
 * muting calls, weather, SOS, music control, finding the phone, Bluetooth link state and battery
 * power. Most actions join a dotted prefix to ZENSATIX with no separator. Changing ZENSATIX
 * therefore renames all of those actions at once, and senders and receivers must use the same
 * constants to keep matching.
 */
package com.zensatix.healthdata;

/**
 * @apiNote 广播常量
 */
public class BroadcastConsts {

    /**
     * Appended directly to the other action prefixes, so the photo action is "com.vb10.photo"
     * followed immediately by this value, with no dot between them.
     */
    public static final String ZENSATIX = "fenda";

    public static final String BROADCAST_TAKE_PICTURE_ACTION = "com.vb10.photo" + ZENSATIX;
    public static final String BROADCAST_PHONE_CALL_REJECT = "com.vb10.phone_call_reject" + ZENSATIX;
    public static final String BROADCAST_PHONE_CALL_MUTE = "com.vb10.phone_call_mute" + ZENSATIX;
    public static final String BROADCAST_WEATHER = "com.vb10.weather" + ZENSATIX;
    public static final String BROADCAST_SOS = "com.vb10.sos" + ZENSATIX;

    /**
     * The music actions carry no "zensatix" suffix, unlike the other actions here.
     */
    public static final String BROADCAST_MUSIC_VOL_ADD = "com.vb10.music.vol_add";
    public static final String BROADCAST_MUSIC_VOL_DES = "com.vb10.music.vol_des";
    public static final String BROADCAST_MUSIC_PLAY_PAUSE = "com.vb10.music.play_pause";
    public static final String BROADCAST_MUSIC_PRE = "com.vb10.music_pre";
    public static final String BROADCAST_MUSIC_NEXT = "com.vb10.music_next";

    public static final String BROADCAST_FIND_PHONE = "com.vb10.findPhone" + ZENSATIX;
    public static final String BROADCAST_STOP_FIND_PHONE = "com.vb10.stopFindPhone" + ZENSATIX;

    /**
     * These four link-state actions share the "com.vb10.bluetooth.state." prefix and differ only
     * in the final segment before the suffix.
     */
    public static final String BROADCAST_BLUETOOTH_STATE_NONE = "com.vb10.bluetooth.state.none" + ZENSATIX;
    public static final String BROADCAST_CONNECTING_BROAST = "com.vb10.bluetooth.state.connecting" + ZENSATIX;
    public static final String BROADCAST_BLUETOOTH_STATE_CONNECTED = "com.vb10.bluetooth.state.connected" + ZENSATIX;
    public static final String BROADCAST_LOST_BROAST = "com.vb10.bluetooth.state.lost" + ZENSATIX;

    /**
     * Like most actions here, it carries the ZENSATIX suffix, so it changes whenever that value
     * changes.
     */
    public static final String BROADCAST_DEVICE_POWER = "com.vb10.device_power" + ZENSATIX;

}
