/*
 * Receives Firebase Cloud Messaging pushes and token refreshes, and turns them into local
 * notifications or a server update. onMessageReceived extracts the notification title, body and
 * data map and hands them to handlePushData. A data map with a "url" key produces a notification
 * that opens MainActivity with a web view of that URL on top, on a channel keyed by the URL.
 * Without "url", a retention_interval push in message format version 1.0 is shown only after
 * enough idle time and when new addons exist, and any other push shows its "message" through
 * showNotification. onNewToken reports a new token through updateUserData.
 */
package com.dradevik.mcpeaddons.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dradevik.mcpeaddons.AccountManager;
import com.dradevik.mcpeaddons.MainActivity;
import com.dradevik.mcpeaddons.MyApplication;
import com.dradevik.mcpeaddons.R;
import com.dradevik.mcpeaddons.SplashActivity;

import java.util.HashMap;
import java.util.Map;

import utils.DebugLog;
import utils.WebviewActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Returns "" for an absent key. A present key with a null value gives the text "null", because
     * String.valueOf turns null into that string. Any other non-string value gives its
     * String.valueOf text.
     */
    private String getStringParam(Map params, String key) {
        String value = "";
        if (!params.containsKey(key)) {
            return value;
        }

        if (params.get(key) instanceof String) {
            value = (String) params.get(key);
        } else {
            value = String.valueOf(params.get(key));
        }
        return value;
    }

    /**
     * Tapping opens SplashActivity, with FLAG_ACTIVITY_CLEAR_TOP clearing any activities above an
     * existing instance. The notification is posted under id 0, which is the same id
     * handlePushData uses, so each one replaces the previous one.
     */
    private void showNotification(String message) {
        DebugLog.logWarn(DebugLog.getTag(), "Firebase : " + message);
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Android 8+ drops a notification that has no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotifyMgr.createNotificationChannel(new NotificationChannel(getString(R.string.app_name), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The channel id passed here must match the channel created above; both use the app_name
        // string as id and name.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, getString(R.string.app_name));
        mBuilder.setSmallIcon(R.drawable.ic_notification);
        mBuilder.setContentTitle(getString(R.string.app_name));
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(message);
        mBuilder.setStyle(bigText);
        mBuilder.setContentText(message);

        // DEFAULT_ALL turns on default sound, vibration and lights, and setSound then names the
        // default notification ringtone explicitly. On Android 8+ the channel's IMPORTANCE_DEFAULT
        // governs instead of setPriority.
        mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        mBuilder.setAutoCancel(true);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(defaultSoundUri);


        // FLAG_ONE_SHOT lets this PendingIntent fire only once.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        mBuilder.setContentIntent(resultPendingIntent);

        mNotifyMgr.notify(0, mBuilder.build());
    }

    /**
     * Sends the device token from AccountManager as android_id and the FCM token as
     * registration_token. The result is only logged, with no retry.
     */
    private void updateUserData(String token){
            final HashMap<String, Object> params = new HashMap<>();
            params.put("android_id", AccountManager.getInstance().getDeviceToken());
            params.put("registration_token", token);
            DebugLog.logWarn(DebugLog.getTag(), "Update User Data.. Params :: " +params);

            AccountManager.getInstance().updateUser(params, new AccountManager.ResponseCallback() {
                @Override
                public void onResponse(boolean isSuccess, String response, Object responseObject) {
                    DebugLog.logWarn(DebugLog.getTag(), "Update User Data.. "+isSuccess + " :: " + responseObject);
                }
            });

    }

    /**
     * Returns early only when all three inputs are null; otherwise message_data must be non-null,
     * since every path reads it. A "url" key takes the first branch and returns, and all other
     * pushes fall through to the retention or plain-message handling.
     */
    public void handlePushData(String title, String body, Map message_data){

        if (title == null && body == null && message_data == null) {
            return;
        }

        if (message_data.containsKey("url")){
            String url = getStringParam(message_data, "url");
            Intent resultIntent = new Intent(this, MainActivity.class);
            // Creating a artificial back stack.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

            // Adding back stack for Home
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);

            if (url != null) {
                DebugLog.logWarn(DebugLog.getTag(), "LocalNotification Direct connect to news " +url);
                Intent intent = new Intent(this, WebviewActivity.class);
                intent.putExtra("WEBVIEW_TITLE", "News");
                intent.putExtra("WEBVIEW_URL",url);
                // Added last, so the web view is the top activity and Back returns to
                // MainActivity.
                stackBuilder.addNextIntent(intent);
            }

            // Request code 0 with FLAG_UPDATE_CURRENT means a later url push updates the extras of
            // the earlier PendingIntent instead of creating a second one.
            PendingIntent pIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            try {
                // Body precedence runs from the notification body, to the data "message", to
                // message_format with [COUNT] filled from "count". For example, the format
                // "[COUNT] new addons" with count "3" gives "3 new addons".
                String msg_body = body;
                if (message_data.containsKey("message")) {
                    msg_body = getStringParam(message_data, "message");
                }

                if (message_data.containsKey("message_format") &&
                        message_data.containsKey("count") &&
                        getStringParam(message_data, "message_format").contains("[COUNT]")
                        ){
                    msg_body = getStringParam(message_data, "message_format").replace("[COUNT]",getStringParam(message_data, "count"));
                }

                // The title follows the same order: the notification title, then the data "title",
                // then title_format with [TITLE_COUNT] replaced by title_format_count.
                String title_body = title;

                if (message_data.containsKey("title")) {
                    title_body = getStringParam(message_data, "title");
                }

                if (message_data.containsKey("title_format") &&
                        message_data.containsKey("title_format_count") &&
                        getStringParam(message_data, "title_format").contains("[TITLE_COUNT]")
                        ){
                    title_body = getStringParam(message_data, "title_format").replace("[TITLE_COUNT]",getStringParam(message_data, "title_format_count"));
                }



                // The channel id is the URL, so on Android 8+ each distinct URL gets its own
                // channel. The channel's visible name is reset to the latest title every time,
                // because createNotificationChannel updates the name of an existing channel.
                String NOTIFICATION_CHANNEL_ID = url;
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.Builder mBuilder;

                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    HashMap<String, NotificationChannel> channels = new HashMap<String, NotificationChannel>();
                    NotificationChannel nChannel = mNotificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
                    if (nChannel == null) {
                        nChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, title_body, NotificationManager.IMPORTANCE_DEFAULT);
                    }

                    nChannel.setName(title_body);

                    mNotificationManager.createNotificationChannel(nChannel);
                    channels.put(NOTIFICATION_CHANNEL_ID, nChannel);

                    if (mNotificationManager.getActiveNotifications() != null){
                        for (StatusBarNotification notification : mNotificationManager.getActiveNotifications()) {
                            DebugLog.logWarn(DebugLog.getTag(), "Notification Channels : " + notification.getNotification().getChannelId());


                            NotificationChannel activeChannel = mNotificationManager.getNotificationChannel(notification.getNotification().getChannelId());

                            DebugLog.logWarn(DebugLog.getTag(), "Notification Channels detail : " + activeChannel.getName() +" : "+ activeChannel.getDescription());

                            if (!channels.containsKey(activeChannel.getId())) {
                                channels.put(activeChannel.getId(), activeChannel);
                            }
                        }
                    }

                    mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
                } else {
                    mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
                }

                mBuilder.setSmallIcon(R.drawable.ic_notification);
                mBuilder.setContentTitle(title_body);
                mBuilder.setContentText(msg_body);
                mBuilder.setAutoCancel(true);
                // Grouping by package name lets the system bundle this service's url notifications
                // together.
                mBuilder.setGroup(getPackageName());
                mBuilder.setContentIntent(pIntent);
                mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);

                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                // The expanded big-text style is used only for bodies longer than 50 characters.
                // A push with neither a "message" nor a notification body has no text.
                if (msg_body != null && msg_body.length() > 50) {
                    NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                    bigStyle.bigText(msg_body);
                    mBuilder.setStyle(bigStyle);
                }


                // Posted with id 0, like showNotification, so it replaces the previous
                // notification.
                mNotificationManager.notify(0, mBuilder.build());
                DebugLog.logWarn(DebugLog.getTag(), "Push send..");
            } catch (Exception e) {
                // A failure while building or posting only prints its stack trace. No notification
                // is shown, and the return below still skips the non-url handling.
                e.printStackTrace();


            }
            return;
        }

        String message;

        if (message_data.containsKey("retention_interval")){

            // retention_interval is in seconds and is compared against epoch seconds below. A
            // missing addons_count counts as 0 and a missing message_format_version as no version.
            int addons_count = message_data.containsKey("addons_count") ? Integer.parseInt(getStringParam(message_data, "addons_count")) : 0;
            // addons_count, retention_interval and message_format_version must be numeric strings
            // when present. A non-numeric value throws NumberFormatException, because this part
            // has no try.
            long retention_interval = Long.parseLong(getStringParam(message_data, "retention_interval"));

            String message_format = getStringParam(message_data, "message_format");

            Double message_format_version = message_data.containsKey("message_format_version") ? Double.valueOf(getStringParam(message_data, "message_format_version")) : 0d;
            // Only format version 1.0 applies the time and count gate. A missing version (0) or
            // any other version shows "message" directly. Because the comparison is on the parsed
            // Double, "1" and "1.0" both match.
            if (message_format_version == 1.0d) {
                SharedPreferences preference_old = MyApplication.getAppContext().getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
                // Both stored values default to 0 when absent, so on the first push the elapsed
                // time is measured from epoch 0 and every addon counts as new.
                long last_active_time = preference_old.getLong("PREF_LAST_TIME_SEC", 0);
                int last_addons_count = preference_old.getInt("PREF_ADDON_COUNT", 0);

                int diff_addons_count = addons_count - last_addons_count;
                message = message_format.replace("[COUNT]", String.valueOf(diff_addons_count));

                long current_time_sec = System.currentTimeMillis() / 1000L;

                DebugLog.logWarn(DebugLog.getTag(), "STAT ::: " + current_time_sec + " :: " + last_active_time + " :: " + retention_interval + " :: " + (last_active_time + retention_interval < current_time_sec));
                // Example: last active 1000, interval 86400 and now 90000 give 87400 < 90000, so
                // with addons_count 25 and a stored count of 20, [COUNT] becomes 5 and the
                // notification is shown. A difference of 0 or less shows nothing.
                if ((last_active_time + retention_interval < current_time_sec)) {
                    if (diff_addons_count > 0) {
                        showNotification(message);
                    }
                }
            }else {
                message = getStringParam(message_data, "message");
                showNotification(message);
            }
        }else{
            // Shows "message" as it is. A missing key gives empty text.
            message = getStringParam(message_data, "message");
            showNotification(message);
        }




    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        DebugLog.logWarn(DebugLog.getTag(), "Firebase Received : " + remoteMessage.getData());
        DebugLog.logWarn(DebugLog.getTag(), "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            DebugLog.logWarn(DebugLog.getTag(), "Message data payload: " + remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            DebugLog.logWarn(DebugLog.getTag(), "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }


        // getNotification returns null for a data-only message, so reading the title or body
        // throws. The empty catch blocks keep those values null and let data-only pushes through.
        String title = null;
        try {
            title = remoteMessage.getNotification().getTitle();
        } catch (Exception e) {
        }


        String body = null;
        try {
            body = remoteMessage.getNotification().getBody();
        } catch (Exception e) {
        }

        Map<String, String> message_data = null;
        try {
            message_data = remoteMessage.getData();
        } catch (Exception e) {
        }

        // Even with no notification part, a data map keeps the push from being dropped, because
        // handlePushData ignores it only when all three values are null.
        handlePushData(title, body, message_data);
    }

    /**
     * Firebase calls this when the registration token is issued or rotated. The token is logged
     * and then sent to the server together with the device token.
     */
    @Override
    public void onNewToken(String token) {
        Log.d("MyFirebaseMsgService", "Refreshed token: " + token);
        updateUserData(token);
    }
}
