/*
 * Starts the app as a Capacitor bridge activity. It registers the ten native plugins that the web
 * layer calls by name, lets BridgeActivity build the bridge and WebView, and then sets the screen
 * orientation from the resources. The plugin list here and the names checked in MainActivityTest
 * have to change together.
 */
package com.teldatec.rocapp;

import android.os.Bundle;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.BridgeActivity;
import com.teldatec.rocapp.helper.ScreenOrientationHelper;
import com.teldatec.rocapp.plugins.AppState.AppStatePlugin;
import com.teldatec.rocapp.plugins.DataDog.DataDogPlugin;
import com.teldatec.rocapp.plugins.FireBaseHelper.FireBaseHelperPlugin;
import com.teldatec.rocapp.plugins.LibVlc.LibVlcPlugin;
import com.teldatec.rocapp.plugins.NativeLogin.NativeLoginPlugin;
import com.teldatec.rocapp.plugins.NativeNetwork.NativeNetworkPlugin;
import com.teldatec.rocapp.plugins.Preferences.CustomUserDefaultsPlugin;
import com.teldatec.rocapp.plugins.SecureStorage.SecureStoragePlugin;
import com.teldatec.rocapp.plugins.TuyaBridge.TuyaBridgePlugin;

/**
 * The app's start: Capacitor's web view with the native plugins that its web layer calls.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before the bridge is created in super.onCreate.
        registerPlugin(AppStatePlugin.class);
        registerPlugin(DataDogPlugin.class);
        registerPlugin(FireBaseHelperPlugin.class);
        registerPlugin(LibVlcPlugin.class);
        registerPlugin(NativeLoginPlugin.class);
        registerPlugin(NativeNetworkPlugin.class);
        registerPlugin(CustomUserDefaultsPlugin.class);
        registerPlugin(SecureStoragePlugin.class);
        registerPlugin(TuyaBridgePlugin.class);
        registerPlugin(PushNotificationsPlugin.class);
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, on the created activity. The value depends on the resources: a
        // phone configuration gives portrait, as MainActivityTest checks.
        setRequestedOrientation(ScreenOrientationHelper.getScreenOrientation(getResources()));
    }
}
