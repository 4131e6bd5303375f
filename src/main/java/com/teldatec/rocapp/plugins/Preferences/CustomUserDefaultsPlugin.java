/*
 * Exposes a string key-value store to the web layer, backed by Android SharedPreferences. load
 * opens the default group, and configure can switch to another group at run time. Every later get,
 * set, remove, clear and getKeys call acts on whichever group was opened last. Writes go through
 * executeOperation, which opens an editor, applies one change and queues it with apply.
 */
package com.teldatec.rocapp.plugins.Preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;

import java.util.Set;

@CapacitorPlugin(name = "CustomUserDefaults")
public class CustomUserDefaultsPlugin extends Plugin {


    private interface PreferencesOperation {
        void execute(SharedPreferences.Editor editor);
    }

    /**
     * Group name that load uses; configure overwrites it and falls back to the same default when
     * the call gives no group.
     */
    private String preferenceGroup = "CapacitorStorage";

    /**
     * Assigned in load, so the plugin methods rely on load having already run.
     */
    private SharedPreferences preferences;
    @Override
    public void load() {
        super.load();
        preferences = getContext().getSharedPreferences(preferenceGroup, Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void configure(PluginCall call) {
        preferenceGroup = call.getString("group", "CapacitorStorage");
        preferences = getContext().getSharedPreferences(preferenceGroup, Context.MODE_PRIVATE);
        call.resolve();
    }

    @PluginMethod
    public void get(PluginCall call) {
        String key = call.getString("key");
        if (key == null) {
            call.reject("Must provide key");
            return;
        }

        // A missing key reads as null and is sent to JavaScript as JSON null rather than being
        // omitted.
        String value = preferences.getString(key, null);

        JSObject ret = new JSObject();
        ret.put("value", value != null ? value : JSObject.NULL);

        call.resolve(ret);
    }

    @PluginMethod
    public void set(PluginCall call) {
        String key = call.getString("key");
        if (key == null) {
            call.reject("Must provide key");
            return;
        }

        // value may be null, and putString with null removes the key, so set without a value acts
        // like remove.
        String value = call.getString("value");

        executeOperation((SharedPreferences.Editor editor) -> editor.putString(key, value));
        call.resolve();
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String key = call.getString("key");
        if (key == null) {
            call.reject("Must provide key");
            return;
        }

        executeOperation((SharedPreferences.Editor editor) -> editor.remove(key));
        call.resolve();
    }

    @PluginMethod
    public void clear(PluginCall call) {
        // Clears only the group that is currently configured.
        executeOperation(SharedPreferences.Editor::clear);
        call.resolve();
    }

    @PluginMethod
    public void getKeys(PluginCall call) {
        // getAll returns keys of every stored type, not only the strings written by set.
        Set<String> keys = preferences.getAll().keySet();

        JSObject ret = new JSObject();
        try {
            ret.put("keys", new JSArray(keys.toArray(new String[0])));
        } catch (JSONException e) {
            call.reject("Unable to serialize response.", e);
            return;
        }

        call.resolve(ret);
    }

    /**
     * apply updates the in-memory map at once and writes to disk in the background, so callers
     * resolve before the write reaches storage.
     */
    private void executeOperation(PreferencesOperation operation) throws RuntimeException{
        SharedPreferences.Editor editor = preferences.edit();
        operation.execute(editor);
        editor.apply();
    }

}
