/*
 * Maps protocol type bytes to named commands, responses and notifications. It is used both to
 * build outgoing frames through getByte and to name incoming ones through parseByte. Several
 * constants share a byte value, for example 0x31, 0x33, 0x35, 0x3D, 0x45, 0x63, 0x82, 0x8A and
 * 0xA1, so a byte does not map to exactly one constant, and parsing depends on declaration order.
 */
package com.pelvano.bluetooth.message;

public enum YimiMessageType {

    /**
     * These RESPOND_ constants are declared first, so a byte that a later constant also uses, such
     * as 0x31 with DATE_TIME_SET or 0x33 with ALARM_SET, parses to the RESPOND_ name; reordering
     * them changes what parseByte returns.
     */
    RESPOND_VERSION_ID((byte) 0x82),
    RESPOND_BATTERY_LEVER((byte) 0x83),
    RESPOND_ST_VERSION((byte) 0x84),
    RESPOND_SPORT_REMINDER((byte) 0x85),
    RESPOND_AUTO_SLEEP_TIME((byte) 0x86),
    RESPOND_ALARM((byte) 0x33),
    RESPOND_USER_INFO((byte) 0x35),
    RESPOND_TARGET_SET((byte) 0x45),
    RESPOND_COLOCK_CHOSE((byte) 0x3D),
    RESPOND_DEVICE_TIME((byte) 0x31),
    RESPOND_TOTAL_STEPS((byte) 0x8A),
    RESPOND_TOTAL_CALORIE((byte) 0x8B),
    RESPOND_TOTAL_SLEEP_TIME((byte) 0x8C),
    RESPOND_BT_VERSION((byte) 0x8D),

    NOTICE_INCALL((byte) 0x01),
    CALL_END((byte) 0x06),
    CALL_LOST((byte) 0x07),
    CALL_MUTE((byte) 0x10),
    CALL_REJECT((byte) 0x11),
    NOTIC_MSG_INCALL((byte) 0x16),
    CALL_REJECT_MSG((byte) 0x17),

    NOTICE_SHORT_MESSAGE((byte) 0x02),
    NOTICE_WECAT_MESSAGE((byte) 0x03),
    NOTICE_TWITTER((byte) 0x08),
    NOTICE_WHATSAPP((byte) 0x0A),
    NOTICE_FACEBOOK((byte) 0x0B),

    NOTICE_WEATHER((byte) 0x05),
    SHORT_MESSAGE_LENG((byte) 0x09),
    IOS_CALL_SET((byte) 0x12),
    NOTICE_CITY((byte) 0x13),
    PHONE_BATTERY((byte) 0x15),

    CAMERA_OPEN((byte) 0x21),
    CAMERA_CLOSE((byte) 0x22),
    CAMERA_SHUTTER((byte) 0x23),

    DATE_TIME_SET((byte) 0x31),
    ALARM_SET((byte) 0x33),
    APP_KEY((byte) 0x34),
    USER_INFO((byte) 0x35),
    SOS((byte) 0x36),
    MOVE_SET((byte) 0x37),
    DFU_COMMAND((byte) 0x39),
    MUTE_LOSTPHONE((byte) 0x3A),
    FIND_PHONE((byte) 0x3B),
    STOP_FIND_PHONE((byte) 0x3C),
    PHONE_FINDING((byte) 0x4C),
    PHONE_FINDED((byte) 0x4D),
    COLOCK_CHOSE((byte) 0x3D),
    PHONE_LOST((byte) 0x3E),

    PERSONAL_GOAL((byte) 0x45),
    PHONE_ACTIVE_DISCONNECT((byte) 0x46),

    GET_VERSION_ID((byte) 0x62),
    GET_BATTERY_LEVER((byte) 0x63),
    GET_ST_VERSION((byte) 0x64),
    GET_SPROT_REMINDER((byte) 0x65),
    GET_AUTO_SLEEP_TIME((byte) 0x66),
    GET_ALARM((byte) 0x67),
    GET_USERINFO((byte) 0x68),
    GET_BRACELET_TIME((byte) 0x69),
    GET_TOTAL_STEPS((byte) 0x6A),
    GET_TOTAL_CALORIE((byte) 0x6B),
    GET_BT_VERSION((byte) 0x6C),

    MUSIC_VOL_ADD((byte) 0x71),
    MUSIC_VOL_DES((byte) 0x72),
    MUSIC_NEXT((byte) 0x73),
    MUSIC_PRE((byte) 0x74),
    MUSIC_PLAY_PAUSE((byte) 0x75),

    GET_TOTAL_SLEEP_TIME((byte) 0x81),

    SYNC_DATA_REQUEST((byte) 0xA2),
    SPORT_SINGLE_DATA((byte) 0xA1),
    /**
     * Shares 0xA1 with SPORT_SINGLE_DATA just above, so parseByte((byte) 0xA1) always returns
     * SPORT_SINGLE_DATA and never this constant, though getByte still sends 0xA1.
     */
    SYNC_DATA_CONFIRM((byte) 0xA1),
    UPDATE_DATA_REQUEST_TODAY((byte) 0xA3),
    SPORT_DATA((byte) 0xA4),
    SYNC_END((byte) 0xA5),
    SLEEP_DATA((byte) 0xA6),


    SENSOR_ORI_DATA_GET((byte) 0xB1),
    RESPOND_SENSOR_ORI_DATA((byte) 0xB2),

    MOTO_ENABLE((byte) 0xB3),
    MOTO_DISBALE((byte) 0xB4),


    RESPOND_OTA_ACK((byte) 0xB5),

    RESPOND_OTA_READY_START((byte) 0xB6),
    SEND_RESOURCE_DATA((byte) 0xB7),
    SEND_CODE_DATA((byte) 0xB8),
    SEND_ST_BOOTLOADER((byte) 0xBF),

    OTA_START((byte) 0xB9),
    OTA_END((byte) 0xBA),
    OTA_RESET((byte) 0xBB),
    RESPOND_OTA_RESET((byte) 0xBC),


    TSET_WRITE_VCOM((byte) 0x14),
    TSET_READ_VCOM((byte) 0xF3),
    /**
     * TEST_POWER, TEST_STEPS and TEST_VERSION reuse 0x63, 0x8A and 0x82, so parsing those bytes
     * returns GET_BATTERY_LEVER, RESPOND_TOTAL_STEPS and RESPOND_VERSION_ID.
     */
    TEST_POWER((byte) 0x63),
    TEST_STEPS((byte) 0x8A),
    TEST_VERSION((byte) 0x82),
    RESPOND_IS_APP((byte) 0xBD),
    RESPOND_IS_BOOTLOADER((byte) 0xBE),

    /**
     * (byte) -1 is 0xFF, which no other constant uses, so parseByte maps 0xFF and every unlisted
     * byte to UNKNOWN.
     */
    UNKNOWN((byte) -1);

    private byte value;

    YimiMessageType(byte value) {
        this.value = value;
    }

    public byte getByte() {
        return this.value;
    }


    /**
     * Scans values() in declaration order and returns the first match; each call walks the fresh
     * array copy that values() returns.
     */
    public static YimiMessageType parseByte(byte data) {
        for (YimiMessageType type : values()) {
            if (type.value == data) {
                return type;
            }
        }

        return UNKNOWN;
    }
}
