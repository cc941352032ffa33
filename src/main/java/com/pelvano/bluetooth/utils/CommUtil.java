/*
 * Holds one static sync time, overwritten on each setSynTime call.
 */
package com.pelvano.bluetooth.utils;

public class CommUtil {

    /**
     * 最近一次收到设备数据的时间(ms)
     */
    private static long mSynTime = 0;

    public static void setSynTime(long synTime) {
        mSynTime = synTime;
    }
}
