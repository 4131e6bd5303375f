// Stand-in for Firebase Cloud Messaging (README): builds the notification that a message shows,
// on the channel it names, else on the app's default channel.
package com.google.firebase.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

/**
 * Unlike Firebase, this stub ignores the manifest's default channel in metadata, reads only title,
 * body and tag, and leaves a missing tag null where Firebase makes a unique one.
 */
public class CommonNotificationBuilder {
    private static final String DEFAULT_CHANNEL = "fcm_fallback_notification_channel";

    public static String getOrCreateChannel(Context context, String channelId, Bundle metadata) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (channelId != null && manager.getNotificationChannel(channelId) != null) {
            return channelId;
        }
        manager.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL, "Miscellaneous", NotificationManager.IMPORTANCE_DEFAULT));
        return DEFAULT_CHANNEL;
    }

    public static DisplayNotificationInfo createNotificationInfo(Context context, Context callingContext, NotificationParams params, String channelId, Bundle metadata) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(callingContext, channelId)
                .setSmallIcon(callingContext.getApplicationInfo().icon)
                .setContentTitle(params.bundle.getString("gcm.n.title"))
                .setContentText(params.bundle.getString("gcm.n.body"))
                .setAutoCancel(true);
        return new DisplayNotificationInfo(builder, params.bundle.getString("gcm.n.tag"), 0);
    }

    public static class DisplayNotificationInfo {
        public final NotificationCompat.Builder notificationBuilder;
        public final String tag;
        public final int id;

        DisplayNotificationInfo(NotificationCompat.Builder notificationBuilder, String tag, int id) {
            this.notificationBuilder = notificationBuilder;
            this.tag = tag;
            this.id = id;
        }
    }
}
