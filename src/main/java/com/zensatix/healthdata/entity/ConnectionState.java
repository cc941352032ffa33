package com.zensatix.healthdata.entity;

/**
 * @apiNote 连接状态
 */
public class ConnectionState {

    /**
     * 0 is also the default value of an unassigned int field.
     */
    public static final int STATE_UNKNOWN = 0;  //未知状态
    public static final int STATE_CONNECTING = 1;   //连接中
    public static final int STATE_DISCONNECTED = 2; //断开连接
    public static final int STATE_CONNECTED = 3;    //连接成功
}
