/*
 * Exposes a video stream player to JavaScript. stream checks the caller's options and starts
 * VlcStreamingActivity with them as intent extras. setStreamUrl and close signal an open player
 * through broadcasts, and the notify methods send player events back to JavaScript listeners. The
 * call from stream is left open in a static field of the activity. load must run first, because it
 * sets the activity used to build intents and the static bridge that getInstance uses to reach
 * this plugin.
 */
package com.teldatec.rocapp.plugins.LibVlc;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.teldatec.rocapp.enums.CameraDirection;
import com.teldatec.rocapp.enums.MovementType;

import org.json.JSONException;

@CapacitorPlugin(name = "LibVlc")
public class LibVlcPlugin extends Plugin {
    private final static String VLC_LOG_TAG = "VLC";

    private static Bridge staticBridge;

    private Activity m_activity;

    @Override
    public void load() {
        super.load();
        m_activity = getActivity();
        staticBridge = this.bridge;
    }

    @PluginMethod()
    public void stream(PluginCall call) {
        // url defaults to null and is passed on without a check.
        String url = call.getString("url", null);
        String deviceTitle = call.getString("deviceTitle", "");
        String backText = call.getString("backText", "");
        Double titleFontSize = call.getDouble("titleFontSize");
        Double navBarSize = call.getDouble("navBarSize");
        Boolean useCountdown = call.getBoolean("useCountdown");
        Double streamDuration = call.getDouble("streamDuration", 60D);
        String countdownTextOne = call.getString("countdownTextOne", "");
        String countdownTextOther = call.getString("countdownTextOther", "");
        String continueStreamingText = call.getString("continueStreamingText", "");
        JSArray optionsJSArray = call.getArray("options");

        MovementType movementType = MovementType.none;
        try {
            // An absent movementType falls back to none by name. An unknown name makes valueOf
            // throw, and the empty catch keeps none, so a bad value is ignored rather than
            // rejected.
            movementType = MovementType.valueOf(call.getString("movementType", MovementType.none.name()));
        } catch (IllegalArgumentException e) {}

        // Checks run in order and the first failure rejects and returns. For example,
        // titleFontSize 0 with navBarSize -1 gives only "titleFontSize is not valid".
        if (deviceTitle == null || deviceTitle.isEmpty()) {
            call.reject("deviceTitle is null or empty");
            return;
        }
        if (titleFontSize == null || titleFontSize <= 0) {
            call.reject("titleFontSize is not valid");
            return;
        }
        if (navBarSize == null || navBarSize <= 0) {
            call.reject("navBarSize is not valid");
            return;
        }
        if (streamDuration == null || streamDuration <= 0) {
            call.reject("streamDuration is not valid");
            return;
        }

        String[] options = null;
        if (optionsJSArray != null) {
            options = new String[optionsJSArray.length()];
            try {
                // toList converts each JSON element, and toArray copies them into the array sized
                // above, keeping the JavaScript order.
                optionsJSArray.toList().toArray(options);
            }
            catch (JSONException e) {
                Log.e(VLC_LOG_TAG, "options are invalid: " + e.getMessage());
                call.reject(e.getMessage());
                return;
            }
        }

        Intent intent = new Intent(m_activity, VlcStreamingActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("deviceTitle", deviceTitle);
        intent.putExtra("backText", backText);
        // Numbers are sent as strings, so 14.0 arrives in the activity as "14.0" and must be
        // parsed back.
        intent.putExtra("titleFontSize", titleFontSize.toString());
        intent.putExtra("navBarSize", navBarSize.toString());
        intent.putExtra("useCountdown", useCountdown);
        intent.putExtra("streamDuration", streamDuration.toString());
        intent.putExtra("countdownTextOne", countdownTextOne);
        intent.putExtra("countdownTextOther", countdownTextOther);
        intent.putExtra("continueStreamingText", continueStreamingText);
        intent.putExtra("movementType", movementType);
        intent.putExtra("options", options);

        try {
            // The call is handed to VlcStreamingActivity through a static field,
            // so it is not resolved here.
            VlcStreamingActivity.mCall = call;
            // mCall is set before the activity starts so that it is in place when the activity
            // runs; if starting fails, the call is rejected here instead.
            m_activity.startActivity(intent);
        }
        catch (Exception e) {
            Log.e(VLC_LOG_TAG, "start activity failed: " + e.getMessage());
            call.reject(e.getMessage());
        }
    }

    @PluginMethod()
    public void setStreamUrl(PluginCall call) {
        Intent intent = new Intent(VlcStreamingActivity.BROADCAST_RECEIVER_SET_STREAM_URL_KEY);
        // setPackage limits delivery of the broadcast to receivers in this app's own package.
        intent.setPackage(m_activity.getPackageName());

        String url = call.getString("url", "");
        // Because the default is empty, an absent url and an empty url are rejected alike.
        if (url == null || url.isEmpty()) {
            call.reject("url is not set");
            return;
        }

        intent.putExtra("url", url);
        m_activity.sendBroadcast(intent); // Trigger the set stream url event
        // The call resolves once the broadcast is sent, not when the player has switched streams.
        call.resolve();
    }

    @PluginMethod()
    public void close(PluginCall call) {
        Intent intent = new Intent(VlcStreamingActivity.BROADCAST_RECEIVER_CLOSE_KEY);

        m_activity.sendBroadcast(intent); // Trigger the close event
        call.resolve();
    }

    public void notifySetStreamUrlListener() {
        // The event carries no payload; listeners get only the signal.
        notifyListeners("setStreamUrl", null);
    }

    public void notifyCameraTiltListener(CameraDirection lastDirection) {
        JSObject ret = new JSObject();
        ret.put("direction", lastDirection.name());
        notifyListeners("cameraPanTilt", ret);
    }

    /**
     * Follows the same null rules as the other static lookups: null before load or while the
     * bridge has no web view.
     */
    public static LibVlcPlugin getInstance() {
        if (staticBridge == null || staticBridge.getWebView() == null) return null;

        PluginHandle plugin = staticBridge.getPlugin("LibVlc");
        if (plugin == null) return null;

        return (LibVlcPlugin) plugin.getInstance();
    }

}
