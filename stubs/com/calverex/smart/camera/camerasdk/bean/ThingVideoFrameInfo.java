// Stand-in for the smart-home SDK, for running on a JVM/Robolectric.
package com.calverex.smart.camera.camerasdk.bean;

public class ThingVideoFrameInfo {
    private final long timeStamp;

    public ThingVideoFrameInfo(long timeStamp) { this.timeStamp = timeStamp; }

    // Stream time of the frame in epoch seconds.
    public long getTimeStamp() { return timeStamp; }
}
