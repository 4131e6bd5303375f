/*
 * Starts the app and checks two things: the bridge holds each plugin that MainActivity registers,
 * looked up by plugin name, and the default configuration locks the activity to portrait.
 */
package com.teldatec.rocapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.pm.ActivityInfo;

import com.teldatec.rocapp.start.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsEveryPluginAndLocksAPhoneToPortrait() {
        App app = App.start();
        // These are plugin names, not class names: CustomUserDefaultsPlugin is found as
        // CustomUserDefaults.
        for (String plugin : new String[] {"AppState", "DataDog", "FireBaseHelper", "LibVlc", "NativeLogin",
                "NativeNetwork", "CustomUserDefaults", "SecureStorage", "TuyaBridge", "PushNotifications"}) {
            assertNotNull(plugin, app.bridge.getPlugin(plugin));
        }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.main.get().getRequestedOrientation());
    }
}
