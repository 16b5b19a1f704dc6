/*
 * Posts one notification under a single shared channel. On Android O and above it first creates
 * the channel, because builders there need a channel ID; older versions use the channel-less
 * builder. The notification cancels itself when tapped. When a url is given, the tap also opens
 * that url in a viewer chosen by the system.
 */
package com.dralavan.rdservice.ecsclient.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Notifications of the management client.
 */
public class Utility {

    /**
     * Every notification from this class uses this one channel; creating an existing channel again
     * does not add a second one.
     */
    private static final String CHANNEL_ID = "rdservice";

    /**
     * A non-empty url opens in the browser when the notification is tapped.
     */
    public static void showNotification(Context context, int id, String title, String message, String url) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Below API 26 channels do not exist, and the two-argument builder constructor is not
        // available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "RD Service", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true);
        // A null or empty url leaves the notification without a content intent, so a tap only
        // dismisses it.
        if (url != null && !url.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // id doubles as the request code, so notifications with different ids keep separate
            // pending intents. FLAG_IMMUTABLE is required for apps targeting API 31 and above.
            builder.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE));
        }
        // Posting again with the same id replaces the earlier notification instead of adding one.
        manager.notify(id, builder.build());
    }
}
