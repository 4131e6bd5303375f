// Stand-in for the smart-home SDK, for running on a JVM/Robolectric.
package com.calverex.smart.sdk.enums;

public enum ActivatorModelEnum {
    THING_EZ, THING_AP
}
