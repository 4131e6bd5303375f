// Stand-in for the smart-home SDK, for running on a JVM/Robolectric.
package com.calverex.smart.home.sdk.builder;

import android.content.Context;

import com.calverex.smart.sdk.api.IThingSmartCameraActivatorListener;

// Read by the stand-in's activators; the time out is in seconds.
public class ThingCameraActivatorBuilder {
    public String ssid, password, token;
    public long timeOut = 100;
    public IThingSmartCameraActivatorListener listener;

    public ThingCameraActivatorBuilder setContext(Context context) { return this; }
    public ThingCameraActivatorBuilder setSsid(String ssid) { this.ssid = ssid; return this; }
    public ThingCameraActivatorBuilder setPassword(String password) { this.password = password; return this; }
    public ThingCameraActivatorBuilder setToken(String token) { this.token = token; return this; }
    public ThingCameraActivatorBuilder setTimeOut(long timeOut) { this.timeOut = timeOut; return this; }
    public ThingCameraActivatorBuilder setListener(IThingSmartCameraActivatorListener listener) { this.listener = listener; return this; }
}
