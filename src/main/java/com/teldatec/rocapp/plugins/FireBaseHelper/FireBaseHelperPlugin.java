/*
 * Rebuilds the default Firebase app from the app's resources and asks for a new push token, on
 * request from JavaScript. changeConfig deletes the current default app and initialises a new one
 * with options read again from resources. It resolves with the app id and GCM sender id.
 * refreshPushToken hands its call straight to the push notifications plugin.
 */
package com.teldatec.rocapp.plugins.FireBaseHelper;

import android.content.Context;
import android.util.Log;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@CapacitorPlugin(name = "FireBaseHelper")
public class FireBaseHelperPlugin extends Plugin {

    @PluginMethod
    public void changeConfig(PluginCall call) {
        String environment = call.getString("environment");

        Map<String, Object> config = new HashMap<String, Object>();

        try {
            FirebaseOptions options = null;
            // The context is taken before delete because a deleted FirebaseApp can no longer be
            // queried.
            Context context = FirebaseApp.getInstance().getApplicationContext();

            // Slet den eksisterende konfig
            FirebaseApp.getInstance().delete();

            options = FirebaseOptions.fromResource(context);

            // fromResource returns null when the resources hold no app id; the map then stays
            // empty and the call resolves with an empty object.
            if (options != null) {
                config.put("appId", options.getApplicationId());
                config.put("gcm", options.getGcmSenderId());
            }

            // Initialiser igen med konfig fra ressourcerne
            FirebaseApp.initializeApp(context, options);
        } catch (Error e) {
            // On an Error any partial result is dropped and only the stack trace is returned, so
            // the call still resolves rather than rejects.
            config = new HashMap<String, Object>();
            config.put("stack", e.getStackTrace());
            Log.e("Firebase", e.getMessage());
        }
        JSObject ret = new JSObject();
        for (Map.Entry<String, Object> entry : config.entrySet()) {
            // wrap keeps Strings as they are and turns the stack trace array into a JSON array of
            // each element's string form.
            ret.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void refreshPushToken(PluginCall call) {
        // This method neither resolves nor rejects the call; the push plugin's register decides
        // how it completes.
        PushNotificationsPlugin.getPushNotificationsInstance().register(call);
    }
}
