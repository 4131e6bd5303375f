// Stand-in for the smart-home SDK, for running on a JVM/Robolectric: the cameras of the world.
package com.calverex.smart.android.camera.sdk;

import com.calverex.smart.android.camera.sdk.api.ICameraConfigInfo;
import com.calverex.smart.android.camera.sdk.api.IThingIPCCore;
import com.calverex.smart.android.camera.sdk.api.IThingIPCDoorbell;
import com.calverex.smart.camera.middleware.p2p.IThingSmartCameraP2P;
import com.calverex.smart.home.sdk.World;

public class ThingIPCSdk {
    private static final IThingIPCCore CORE = new IThingIPCCore() {
        @Override
        public boolean isIPCDevice(String devId) { return World.camera(devId) != null; }

        @Override
        public boolean isLowPowerDevice(String devId) { return isIPCDevice(devId) && World.camera(devId).lowPower; }

        @Override
        public ICameraConfigInfo getCameraConfig(String devId) { return World.camera(devId); }

        @Override
        public IThingSmartCameraP2P createCameraP2P(String devId) { return isIPCDevice(devId) ? new CameraP2P(World.camera(devId)) : null; }
    };

    // A wake lets a low-power camera accept connections until its next disconnect.
    private static final IThingIPCDoorbell DOORBELL = devId -> {
        if (World.camera(devId) != null) World.camera(devId).awake = true;
    };

    public static IThingIPCCore getCameraInstance() { return CORE; }

    public static IThingIPCDoorbell getDoorbell() { return DOORBELL; }
}
