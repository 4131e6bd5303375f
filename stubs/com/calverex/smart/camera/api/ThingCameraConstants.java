// Stand-in for the smart-home SDK, for running on a JVM/Robolectric.
package com.calverex.smart.camera.api;

public class ThingCameraConstants {
    public enum VideoClarityMode {
        THING_CLARITY_SD(1), THING_CLARITY_HD(2);

        private final int value;

        VideoClarityMode(int value) {
            this.value = value;
        }

        public int value() { return value; }
    }
}
