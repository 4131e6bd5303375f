// Stand-in for the smart-home SDK, for running on a JVM/Robolectric.
package com.calverex.smart.android.camera.sdk.api;

public interface ICameraConfigInfo {
    boolean isSupportPlaybackDownload();
}
