// Stand-in for Firebase Cloud Messaging (README): the notification fields of a message bundle.
package com.google.firebase.messaging;

import android.os.Bundle;

public class NotificationParams {
    final Bundle bundle;

    public NotificationParams(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getNotificationChannelId() {
        return bundle.getString("gcm.n.android_channel_id");
    }
}
