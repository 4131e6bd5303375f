// Stand-in for the smart-home SDK, for running on a JVM/Robolectric.
package com.calverex.smart.home.sdk.bean;

public class RoomBean {
    private final long roomId;

    public RoomBean(long roomId) { this.roomId = roomId; }

    public long getRoomId() { return roomId; }
}
