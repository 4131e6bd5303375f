// Stand-in for the smart-home SDK, for running on a JVM/Robolectric.
package com.calverex.smart.home.sdk.builder;

import android.content.Context;

import com.calverex.smart.sdk.api.IThingSmartActivatorListener;
import com.calverex.smart.sdk.enums.ActivatorModelEnum;

// Read by the stand-in's activators; the time out is in seconds.
public class ActivatorBuilder {
    /**
     * The setters only store values, and setContext ignores its argument; the activators read
     * these fields directly and multiply timeOut by 1000.
     */
    public String ssid, password, token;
    public ActivatorModelEnum model = ActivatorModelEnum.THING_EZ;
    public long timeOut = 100;
    public IThingSmartActivatorListener listener;

    public ActivatorBuilder setContext(Context context) { return this; }
    public ActivatorBuilder setSsid(String ssid) { this.ssid = ssid; return this; }
    public ActivatorBuilder setPassword(String password) { this.password = password; return this; }
    public ActivatorBuilder setToken(String token) { this.token = token; return this; }
    public ActivatorBuilder setActivatorModel(ActivatorModelEnum model) { this.model = model; return this; }
    public ActivatorBuilder setTimeOut(long timeOut) { this.timeOut = timeOut; return this; }
    public ActivatorBuilder setListener(IThingSmartActivatorListener listener) { this.listener = listener; return this; }
}
