/*
 * Extends the shared DeviceInfo with three string fields, a software version, a Bluetooth version
 * and a MAC, each exposed through a plain getter and setter with no checks.
 */
package com.pelvano.bluetooth.entity;

import com.zensatix.healthdata.entity.DeviceInfo;

public class YimiDeviceInfo extends DeviceInfo {
    String softVersion;
    String btVersion;
    String mac;

    public String getSoftVersion() {
        return softVersion;
    }

    public void setSoftVersion(String softVersion) {
        this.softVersion = softVersion;
    }

    public String getBtVersion() {
        return btVersion;
    }

    public void setBtVersion(String btVersion) {
        this.btVersion = btVersion;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    @Override
    public String toString() {
        // Prints only the three fields declared here, without any inherited DeviceInfo state.
        return "VB10DeviceInfo [softVersion=" + softVersion + ", btVersion=" + btVersion + ", mac=" + mac + "]";
    }


}
