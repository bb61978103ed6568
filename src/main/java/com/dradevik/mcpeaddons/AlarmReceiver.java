/*
 * Posts a notification when a broadcast with the WAKE_FROM_ADDON_ALARM flag arrives. It takes the
 * stored title and body from NotificationScheduler and falls back to string resources when either
 * is null. On Android 8 and later it makes sure the channel exists before posting under a fixed
 * id.
 */
package com.dradevik.mcpeaddons;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import utils.NotificationScheduler;

/**
 * Fires when the alarm set by NotificationScheduler comes due and shows the retention
 * notification with the stored default title and body. Tapping it opens the app.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without the flag set to true end here, so only the alarm's own intent
        // produces a notification.
        if (!intent.getBooleanExtra("WAKE_FROM_ADDON_ALARM", false)) {
            return;
        }

        String title = NotificationScheduler.getInstance().getDefaultTitle(context);
        String body = NotificationScheduler.getInstance().getDefaultBody(context);
        if (title == null)
            title = context.getString(R.string.app_name);
        if (body == null)
            body = context.getString(R.string.retention_notification_body);

        // The app name serves as both channel id and channel name; creating an existing channel
        // again does not make a second one.
        String channelId = context.getString(R.string.app_name);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent openIntent = new Intent(context, SplashActivity.class);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 100, openIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // Because the id is fixed at 100, a new alarm replaces a notification that is still
        // showing instead of stacking a second one.
        manager.notify(100, builder.build());
    }
}
