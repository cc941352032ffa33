package com.pelvano.bluetooth.utils;

public class SdkUtils {

    /**
     * Two hex digits per byte, separated by spaces, e.g. "aa 03".
     */
    public static String byteArrayToHexString(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
