/*
 * Stand-in for the IM connection SDK's com.iqiyi.hcim.entity.ImDevice, which is not served:
 * the device a user signs in from.
 */
package com.iqiyi.hcim.entity;

public class ImDevice {

    private String deviceName;

    public ImDevice setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
