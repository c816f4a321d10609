/*
 * Reads the string extras that PushNotification put on the alarm intent and parses them with
 * fallbacks. On API 26 and up it picks a channel, and below that it sets priority and sound on the
 * builder. It then builds a notification whose click relaunches MobaGameMainActivityWithExtractor
 * and posts it tagged with its name. AddPush is a static entry point that forwards to the shared
 * PushNotification, which must have been initialised.
 */
package com.privotix.unityplugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.weltara.sdk.flog.FLog;

import java.util.HashMap;

/**
 * Receives the alarms that PushNotification schedules and posts the notification; a click opens
 * the launcher with the notification's name in the "NotificationClickReceiver-bundle" extra.
 */
public class PushNotifacationManager extends BroadcastReceiver {
    private static final String TAG = "PushNotifacationManager";
    /**
     * Every notification shares this id and is told apart by its tag, the name.
     * removePushNotifacation cancels with the same pair.
     */
    static final int NOTIFICATION_ID = 30001;

    public static void AddPush(HashMap<String, String> params) {
        PushNotification.getInstance().createPushNotifacation(params);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A missing name becomes the empty string, matching what PushNotification stored for
            // it.
            String name = intent.getStringExtra("name") == null ? "" : intent.getStringExtra("name");
            // Clamped to Notification.PRIORITY_MIN..PRIORITY_MAX, -2..2. For example "5" gives 2,
            // and "x" or a missing value gives 0.
            int priority = Math.max(Notification.PRIORITY_MIN, Math.min(Notification.PRIORITY_MAX, PushNotification.ParseInt(intent.getStringExtra("priority"), 0)));
            String sound = intent.getStringExtra("sound");
            // A null or empty sound means silent.
            boolean silent = sound == null || sound.isEmpty();
            int badge = PushNotification.ParseInt(intent.getStringExtra("badge"), 0);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Importance is fixed per channel, so each priority and sound choice has its own.
                int importance = priority + 3;
                // Priority -2..2 maps to importance 1..5, IMPORTANCE_MIN to IMPORTANCE_MAX. For
                // example, priority 1 with an empty sound gives channel push_4_silent.
                String channelId = "push_" + importance + (silent ? "_silent" : "");
                NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.app_name), importance);
                if (silent) {
                    // Clears the default sound on that channel.
                    channel.setSound(null, null);
                }
                notificationManager.createNotificationChannel(channel);
                builder = new Notification.Builder(context, channelId);
            } else {
                // Below API 26 priority and sound belong to each notification, not to a channel.
                builder = new Notification.Builder(context);
                builder.setPriority(priority);
                if (!silent) {
                    // Only the system default sound is used; the sound value itself is only tested
                    // for emptiness.
                    builder.setDefaults(Notification.DEFAULT_SOUND);
                }
            }

            Intent launchIntent = new Intent(context, MobaGameMainActivityWithExtractor.class);
            // Needed because the activity is started from a receiver's context, not from an
            // activity.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bundle = new Bundle();
            bundle.putString("name", name);
            launchIntent.putExtra("NotificationClickReceiver-bundle", bundle);
            // The request code is the name's hash, so each name gets its own PendingIntent, since
            // extras alone do not tell PendingIntents apart. FLAG_UPDATE_CURRENT puts the newest
            // bundle on an existing one.
            PendingIntent contentIntent = PendingIntent.getActivity(context, name.hashCode(), launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            builder.setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(intent.getStringExtra("title"))
                    .setContentText(intent.getStringExtra("body"))
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);
            // A badge of 0, or one that cannot be parsed, shows no number.
            if (badge > 0) {
                builder.setNumber(badge);
            }

            // Tag plus id identify the notification, so a later one with the same name replaces
            // the one shown.
            notificationManager.notify(name, NOTIFICATION_ID, builder.build());
            FLog.d(TAG, "onReceive, posted: " + name);
        } catch (Throwable ex) {
            // Any failure is only logged, and nothing is posted for that alarm.
            FLog.e(TAG, "onReceive, Throwable: " + ex);
        }
    }
}
