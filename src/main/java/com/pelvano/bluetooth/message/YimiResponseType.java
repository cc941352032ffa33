/*
 * Maps four distinct response codes, 0x01 to 0x04, to names. parseByte scans in declaration order,
 * and every other byte resolves to UNKNOWN.
 */
package com.pelvano.bluetooth.message;

public enum YimiResponseType {

    RESPOND_ALARM((byte) 0x01),
    RESPOND_COLOCK_CHOSE((byte) 0x02),
    RESPOND_TARGET_SET((byte) 0x03),
    RESPOND_USER_INFO((byte) 0x04),
    UNKNOWN((byte) -1);

    private byte value;

    YimiResponseType(byte value) {
        this.value = value;
    }

    public byte getByte() {
        return this.value;
    }

    public static YimiResponseType parseByte(byte data) {
        for (YimiResponseType type : values()) {
            if (type.value == data) {
                return type;
            }
        }

        return UNKNOWN;
    }
}
