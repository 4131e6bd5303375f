// Stand-in for the smart-home SDK, for running on a JVM/Robolectric.
package com.calverex.smart.camera.camerasdk.thingplayer.callback;

public interface OnRenderZoomListener {
    void onZoomFree(float scale, float scaleFactor);
}
