/*
 * Passes native log messages to JavaScript and reports permission status. load keeps the bridge in
 * a static field so that code holding no reference to the plugin, such as a logger, can reach it
 * through getInstance and then call emitLog. getInstance returns null until load has run or while
 * the bridge has no web view, so callers must check for null.
 */
package com.teldatec.rocapp.plugins.DataDog;

import android.content.Context;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.teldatec.rocapp.helper.PermissionChecker;

@CapacitorPlugin(name = "DataDog")
public class DataDogPlugin extends Plugin {
    private static final String PLUGIN_NAME = "DataDog";

    private static Bridge staticBridge;

    @Override
    public void load() {
        super.load();
        staticBridge = this.bridge;
    }

    @PluginMethod
    public void getPermissions(PluginCall call) {
        Context applicationContext = this.bridge.getActivity().getApplicationContext();

        JSObject permissions = new PermissionChecker().getPermissions(applicationContext);

        call.resolve(permissions);
    }

      /**
       * Sends the three values as one message event; any of them may be null and is put as given.
       */
      public void emitLog(String level, String message, String stack) {
        JSObject json = new JSObject();
        json.put("level", level);
        json.put("message", message);
        json.put("stack", stack);
        notifyListeners("message", json);
    }

    public static DataDogPlugin getInstance() {
        if (staticBridge == null || staticBridge.getWebView() == null) return null;

        PluginHandle plugin = staticBridge.getPlugin(PLUGIN_NAME);
        if (plugin == null) return null;

        return (DataDogPlugin) plugin.getInstance();
    }
}
