// Stand-in for the smart-home SDK, for running on a JVM/Robolectric.
package com.calverex.smart.android.ble.api;

public enum ScanType {
    SINGLE
}
