// Stand-in for the smart-home SDK, for running on a JVM/Robolectric.
package com.calverex.smart.android.user.api;

public interface ILogoutCallback {
    void onSuccess();
    void onError(String code, String error);
}
