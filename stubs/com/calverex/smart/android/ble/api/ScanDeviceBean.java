// Stand-in for the smart-home SDK, for running on a JVM/Robolectric.
package com.calverex.smart.android.ble.api;

public class ScanDeviceBean {
    private String uuid, productId, address, mac;
    private boolean isbind;
    private int deviceType;

    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }
    public boolean getIsbind() { return isbind; }
    public void setIsbind(boolean isbind) { this.isbind = isbind; }
    public int getDeviceType() { return deviceType; }
    public void setDeviceType(int deviceType) { this.deviceType = deviceType; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getMac() { return mac; }
    public void setMac(String mac) { this.mac = mac; }
}
