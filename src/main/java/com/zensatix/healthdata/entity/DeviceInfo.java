package com.zensatix.healthdata.entity;

/**
 * @apiNote 设备信息, each SDK fills in its own subclass
 */
public class DeviceInfo {
}
