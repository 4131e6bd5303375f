// Stand-in for the smart-home SDK, for running on a JVM/Robolectric.
package com.calverex.smart.camera.middleware.widget;

public abstract class AbsVideoViewCallback {
    public void onCreated(Object view) {
    }
}
