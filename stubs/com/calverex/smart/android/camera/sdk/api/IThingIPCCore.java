// Stand-in for the smart-home SDK, for running on a JVM/Robolectric.
package com.calverex.smart.android.camera.sdk.api;

import com.calverex.smart.camera.middleware.p2p.IThingSmartCameraP2P;

public interface IThingIPCCore {
    boolean isIPCDevice(String devId);
    boolean isLowPowerDevice(String devId);
    ICameraConfigInfo getCameraConfig(String devId);
    IThingSmartCameraP2P createCameraP2P(String devId);
}
