// Stand-in for Firebase Cloud Messaging, whose push server cannot be reached here (README). A
// token is worked out from the Firebase app's sender id and a random id kept per install;
// deleteToken drops that id, so the next getToken gives a new token.
package com.google.firebase.messaging;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private final FirebaseApp app;
    private final SharedPreferences prefs;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
        prefs = app.getApplicationContext().getSharedPreferences("com.google.firebase.messaging", 0);
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance());
    }

    public void setAutoInitEnabled(boolean enable) {
        prefs.edit().putBoolean("auto_init", enable).apply();
    }

    public Task<String> getToken() {
        String installId = prefs.getString("install_id", null);
        if (installId == null) {
            installId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("install_id", installId).commit();
        }
        return Tasks.forResult(app.getOptions().getGcmSenderId() + ":" + installId);
    }

    public Task<Void> deleteToken() {
        prefs.edit().remove("install_id").commit();
        return Tasks.forResult(null);
    }
}
