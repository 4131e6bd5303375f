// Stand-in for the smart-home SDK, for running on a JVM/Robolectric.
package com.calverex.smart.sdk.bean;

public class DeviceBean {
    private final String devId;

    public DeviceBean(String devId) { this.devId = devId; }

    public String getDevId() { return devId; }
}
