// Stand-in for the smart-home SDK, for running on a JVM/Robolectric.
package com.calverex.smart.sdk.bean;

import com.calverex.smart.android.ble.api.ScanDeviceBean;

// What a BLE + Wi-Fi pairing needs; timeout is in milliseconds.
public class MultiModeActivatorBean {
    public int deviceType;
    public String uuid, address, mac, ssid, pwd, token;
    public long homeId;
    public long timeout = 100000;

    public MultiModeActivatorBean(ScanDeviceBean bean) {
        deviceType = bean.getDeviceType();
        uuid = bean.getUuid();
        address = bean.getAddress();
        mac = bean.getMac();
    }
}
