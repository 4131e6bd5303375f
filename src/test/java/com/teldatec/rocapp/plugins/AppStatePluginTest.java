/*
 * Checks that appStateChange listeners of the AppState plugin hear the app go to the background
 * and come back, in order. The process lifecycle owner is reattached before App.start because
 * Robolectric gives each test a new Application in the same JVM. The listener is settled before
 * the activity is paused and stopped, and each lifecycle change is followed by a run so that its
 * events are delivered.
 */
package com.teldatec.rocapp.plugins;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleInitializer;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;

import com.teldatec.rocapp.start.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStatePluginTest {
    @Test
    public void listenersHearTheAppLeaveAndEnterTheForeground() throws Exception {
        reattachProcessLifecycleOwner();
        App app = App.start();
        String listener = app.call("AppState.addListener", "{\"eventName\":\"appStateChange\"}");
        app.settle();

        app.main.pause().stop();
        // 800 ms passes the 700 ms that ProcessLifecycleOwner waits after the last activity stops
        // before it sends pause and stop.
        app.run(Duration.ofMillis(800));
        app.main.start().resume();
        app.run(Duration.ofMillis(100));

        List<String> states = new ArrayList<>();
        for (App.Result result : app.results) {
            if (result.callbackId.equals(listener)) states.add(result.data.getString("state"));
        }
        assertEquals(List.of("pause", "inactive", "active", "resume"), states);
    }

    /**
     * ProcessLifecycleOwner is a JVM-wide singleton that androidx.startup attaches once: from the
     * second Application in this JVM on, it is reset and attached to the new one.
     */
    static void reattachProcessLifecycleOwner() {
        Application application = RuntimeEnvironment.getApplication();
        // AppInitializer is JVM-wide too. If it has not run the initializer yet, App.start's
        // InitializationProvider will attach the owner, so nothing needs resetting.
        if (!AppInitializer.getInstance(application).isEagerlyInitialized(ProcessLifecycleInitializer.class)) return;
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        ReflectionHelpers.setField(owner, "startedCounter", 0);
        ReflectionHelpers.setField(owner, "resumedCounter", 0);
        ReflectionHelpers.setField(owner, "pauseSent", true);
        ReflectionHelpers.setField(owner, "stopSent", true);
        ReflectionHelpers.setField(owner, "registry", new LifecycleRegistry(owner));
        owner.attach$lifecycle_process_release(application);
    }
}
