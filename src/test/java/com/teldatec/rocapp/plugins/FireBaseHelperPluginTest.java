/*
 * Checks two FireBaseHelper calls. changeConfig leaves a new default FirebaseApp built from the
 * google_app_id resource. refreshPushToken produces a new token that reaches PushNotifications
 * registration listeners.
 */
package com.teldatec.rocapp.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.google.firebase.FirebaseApp;
import com.teldatec.rocapp.R;
import com.teldatec.rocapp.start.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FireBaseHelperPluginTest {
    @Test
    public void changeConfigLeavesANewDefaultAppFromTheResources() throws Exception {
        App app = App.start();
        FirebaseApp before = FirebaseApp.getInstance();

        assertTrue(app.await(app.call("FireBaseHelper.changeConfig", "{\"environment\":\"test\"}"), Duration.ofSeconds(5)).success);

        FirebaseApp after = FirebaseApp.getInstance();
        // assertNotSame shows the default app was replaced rather than changed in place; the id
        // check shows where its options came from.
        assertNotSame(before, after);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.google_app_id), after.getOptions().getApplicationId());
    }

    @Test
    public void refreshPushTokenResolvesAndTheTokenReachesRegistrationListeners() throws Exception {
        App app = App.start();
        String listener = app.call("PushNotifications.addListener", "{\"eventName\":\"registration\"}");

        assertTrue(app.await(app.call("FireBaseHelper.refreshPushToken", "{}"), Duration.ofSeconds(5)).success);

        App.Result token = app.await(listener, Duration.ofSeconds(5));
        String senderId = RuntimeEnvironment.getApplication().getString(R.string.gcm_defaultSenderId);
        // Only the prefix is fixed: the token starts with the sender id followed by a colon.
        assertTrue(token.data.getString("value").startsWith(senderId + ":"));
    }
}
