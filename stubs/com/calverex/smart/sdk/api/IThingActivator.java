// Stand-in for the smart-home SDK, for running on a JVM/Robolectric.
package com.calverex.smart.sdk.api;

public interface IThingActivator {
    void start();
    void stop();
    void onDestroy();
}
