/*
 * Forwards whole-app lifecycle changes to JavaScript listeners as appStateChange events. load
 * registers the plugin with the process-wide lifecycle, and each callback sends a one-field
 * payload: active on start, resume on resume, pause on pause and inactive on stop. On coming to
 * the foreground a listener sees active and then resume; on going to the background it sees pause
 * and then inactive.
 */
package com.teldatec.rocapp.plugins.AppState;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppState")
public class AppStatePlugin extends Plugin implements DefaultLifecycleObserver {

    @Override
    public void load() {
        super.load();
        // Her lifecycle som DefaultLifecycleObserver
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
        // App i forgrunden
        // foreground
        JSObject ret = new JSObject();
        ret.put("state", "active");
        // Passing false means the event is not kept for listeners that subscribe later, so a
        // change that happens before JavaScript attaches is lost.
        notifyListeners("appStateChange", ret, false);
    }
    @Override
    public void onStop(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
        // App i baggrunden
        // background
        JSObject ret = new JSObject();
        ret.put("state", "inactive");
        notifyListeners("appStateChange", ret, false);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
        JSObject ret = new JSObject();
        ret.put("state", "pause");
        // The two-argument form also does not retain the event.
        notifyListeners("appStateChange", ret);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
        // foreground
        JSObject ret = new JSObject();
        ret.put("state", "resume");
        notifyListeners("appStateChange", ret);
    }
}
