/*
 * Checks two DataDog plugin paths. getPermissions reports each permission the manifest requests
 * with its grant state. Native log forwarding delivers logs emitted on the plugin instance or sent
 * through DDLogger to message listeners, in the order they were sent.
 */
package com.teldatec.rocapp.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.teldatec.rocapp.plugins.DataDog.DDLogger;
import com.teldatec.rocapp.plugins.DataDog.DataDogPlugin;
import com.teldatec.rocapp.start.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataDogPluginTest {
    @Test
    public void getPermissionsListsTheManifestsPermissionsWithTheirGrantState() throws Exception {
        // Only fine location is granted, so the CAMERA check below covers a permission that is
        // requested but not granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        App app = App.start();
        App.Result result = app.await(app.call("DataDog.getPermissions", "{}"), Duration.ofSeconds(5));

        String[] requested = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                "com.teldatec.rocapp", PackageManager.GET_PERMISSIONS).requestedPermissions;
        // There is one key per requested permission, and none extra.
        assertEquals(requested.length, result.data.length());
        assertTrue(result.data.getBool(Manifest.permission.ACCESS_FINE_LOCATION));
        assertFalse(result.data.getBool(Manifest.permission.CAMERA));
    }

    @Test
    public void nativeLogsReachMessageListeners() throws Exception {
        App app = App.start();
        String listener = app.call("DataDog.addListener", "{\"eventName\":\"message\"}");
        app.settle();

        DataDogPlugin.getInstance().emitLog("warn", "first", "stack 1");
        new DDLogger().sendNativeLog("error", "second", "stack 2");
        // run returns only the results read during it, so events holds just the two log events.
        List<App.Result> events = app.run(Duration.ofMillis(100));

        assertEquals(2, events.size());
        // The second event, sent through DDLogger, reaches the same listener as the one sent with
        // emitLog.
        assertEquals(listener, events.get(1).callbackId);
        // Each event carries its level, message and stack exactly as given.
        assertEquals("warn first stack 1", events.get(0).data.getString("level") + " "
                + events.get(0).data.getString("message") + " " + events.get(0).data.getString("stack"));
        assertEquals("error second stack 2", events.get(1).data.getString("level") + " "
                + events.get(1).data.getString("message") + " " + events.get(1).data.getString("stack"));
    }
}
