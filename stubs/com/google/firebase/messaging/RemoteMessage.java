// Stand-in for Firebase Cloud Messaging (README): a message read from its bundle, where
// "google.message_id" is the id, "gcm.n.*" the notification and other keys the data.
package com.google.firebase.messaging;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getMessageId() {
        return bundle.getString("google.message_id");
    }

    /**
     * Only keys starting with google. or gcm. are left out, so from, collapse_key and message_type
     * stay in the map, unlike Firebase, which drops them from getData.
     */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            if (!key.startsWith("google.") && !key.startsWith("gcm.")) {
                data.put(key, bundle.getString(key));
            }
        }
        return data;
    }

    public Notification getNotification() {
        return bundle.containsKey("gcm.n.title") || bundle.containsKey("gcm.n.body") ? new Notification() : null;
    }

    public Intent toIntent() {
        return new Intent().putExtras(bundle);
    }

    public class Notification {
        public String getTitle() {
            return bundle.getString("gcm.n.title");
        }

        public String getBody() {
            return bundle.getString("gcm.n.body");
        }

        public String getClickAction() {
            return bundle.getString("gcm.n.click_action");
        }

        public Uri getLink() {
            String link = bundle.getString("gcm.n.link");
            return link == null ? null : Uri.parse(link);
        }
    }
}
