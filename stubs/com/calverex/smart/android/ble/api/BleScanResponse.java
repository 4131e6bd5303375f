// Stand-in for the smart-home SDK, for running on a JVM/Robolectric.
package com.calverex.smart.android.ble.api;

public interface BleScanResponse {
    void onResult(ScanDeviceBean bean);
}
