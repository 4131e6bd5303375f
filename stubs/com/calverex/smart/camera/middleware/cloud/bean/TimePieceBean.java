// Stand-in for the smart-home SDK, for running on a JVM/Robolectric.
package com.calverex.smart.camera.middleware.cloud.bean;

// A recorded piece of a camera's SD card, in epoch seconds.
public class TimePieceBean {
    private int startTime;
    private int endTime;

    public int getStartTime() { return startTime; }
    public void setStartTime(int startTime) { this.startTime = startTime; }
    public int getEndTime() { return endTime; }
    public void setEndTime(int endTime) { this.endTime = endTime; }
}
