// Stand-in for the smart-home SDK, for running on a JVM/Robolectric.
package com.calverex.smart.sdk.api;

import com.calverex.smart.android.user.api.ILoginCallback;
import com.calverex.smart.android.user.api.ILogoutCallback;
import com.calverex.smart.android.user.bean.User;

public interface IThingUser {
    void loginWithUid(String countryCode, String uid, String passwd, ILoginCallback callback);
    boolean isLogin();
    User getUser();
    void logout(ILogoutCallback callback);
}
