/*
 * Keeps SDK-wide options as public static fields with static setters. Both erasure flags default
 * to true, sleep filtering and auto-reconnect default to false, and mPreDay defaults to 0.
 */
package com.pelvano.bluetooth.utils;

public class YimiSDKConfig {
    /**
     * 是否需要清除数据(默认清除)
     **/
    public static boolean isNeedErasure = true;

    /**
     * 是否需要SDK清除数据(默认清除)
     **/
    public static boolean isNeedSDKErasure = true;

    public static boolean isNeedSleepFilter = false;


    public static boolean isNeedAutoReconnect = false;

    /**
     * 设置是否清除数据
     * @param isErasure default is true
     */
    public static void EnableErasure(boolean isErasure){
        isNeedErasure = isErasure;
    }


    public static void EnableSleepFilter(boolean SleepFilterFlag){
        isNeedSleepFilter = SleepFilterFlag;
    }



    /**
     * 设置SDK是否清除数据
     * @param isErasure default is true
     */
    public static void EnableSDKErasure(boolean isErasure){
        isNeedSDKErasure = isErasure;
    }

    /**
     * setDeleteDate stores its argument unchecked, so zero or negative values are kept as given.
     */
    public static int mPreDay = 0;


    public static void setDeleteDate(int preDay){
        mPreDay = preDay;
    }



    public static void setAutoReconnect(boolean autoEnable){
        isNeedAutoReconnect = autoEnable;

    }


}
