// Stand-in for the smart-home SDK, for running on a JVM/Robolectric.
package com.calverex.smart.home.sdk.callback;

import com.calverex.smart.home.sdk.bean.HomeBean;

import java.util.List;

public interface IThingGetHomeListCallback {
    void onSuccess(List<HomeBean> homes);
    void onError(String errorCode, String errorMsg);
}
