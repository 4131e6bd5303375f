// Stand-in for the smart-home SDK, for running on a JVM/Robolectric.
package com.calverex.smart.sdk.api;

import com.calverex.smart.sdk.bean.DeviceBean;

public interface IMultiModeActivatorListener {
    void onSuccess(DeviceBean deviceBean);
    void onFailure(int code, String msg, Object handle);
}
