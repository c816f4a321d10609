/*
 * A process-wide singleton. init must be given a context before any create or remove call;
 * otherwise those calls log and return. Each name maps to one alarm: the broadcast action carries
 * the name, so PendingIntent matching tells names apart while the request code stays 0. The stored
 * name set is read as a copy, changed and written back on every change.
 */
package com.privotix.unityplugin;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.weltara.sdk.Utile;
import com.weltara.sdk.flog.FLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Local notifications: each is scheduled with AlarmManager as a broadcast to
 * PushNotifacationManager, which posts it when due. The scheduled names are kept in
 * SharedPreferences so that removeAllNotifacation can cancel them.
 */
public class PushNotification {
    private static final String TAG = "PushNotification";
    private static final String PREFS_NAME = "PushNotification";
    private static final String PREFS_KEY_NAMES = "names";
    /**
     * Action = prefix + name; this is what makes alarms with different names distinct
     * PendingIntents.
     */
    private static final String ACTION_PREFIX = "com.privotix.unityplugin.PUSH.";
    /**
     * Copied as string extras for PushNotifacationManager; an absent key puts a null extra.
     */
    private static final String[] FIELDS = {"name", "title", "body", "priority", "sound", "badge"};

    private static PushNotification mInstance = null;
    private Context mContext = null;
    private String mLaunchNotification = "";
    private String mLaunchExtras = "";

    public static synchronized PushNotification getInstance() {
        if (mInstance == null) {
            mInstance = new PushNotification();
        }
        return mInstance;
    }

    public void init(Context context) {
        // The application context is kept so that no activity is held by the singleton.
        mContext = context.getApplicationContext();
    }

    /**
     * The name of the notification whose click launched the app.
     */
    public void setLaunchNotification(String name) {
        mLaunchNotification = name;
    }

    /**
     * The launch intent's extras as JSON text.
     */
    public void setLaunchExtras(String extras) {
        mLaunchExtras = extras;
    }

    /**
     * Keys: name, title, body, delay (seconds from now), repeat ("true": daily), priority (-2..2),
     * sound (empty: silent), badge (the count shown). A notification with the same name is
     * replaced.
     */
    public void createPushNotifacation(HashMap<String, String> params) {
        if (mContext == null) {
            FLog.e(TAG, "createPushNotifacation, init was not called");
            return;
        }

        // A null name is stored and scheduled as the empty string.
        String name = params.get("name") == null ? "" : params.get("name");
        // Negative delays clamp to 0, and text that cannot be parsed also gives 0, so the alarm
        // fires at once.
        long delaySeconds = Math.max(0L, ParseInt(params.get("delay"), 0));
        boolean repeat = "true".equalsIgnoreCase(params.get("repeat"));

        Intent intent = new Intent(mContext, PushNotifacationManager.class);
        intent.setAction(ACTION_PREFIX + name);
        for (String field : FIELDS) {
            intent.putExtra(field, params.get(field));
        }
        // The same name gives an equal PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras,
        // and AlarmManager replaces the earlier alarm set with it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Wall-clock time. For example, delay "60" gives now + 60000 ms, and RTC_WAKEUP wakes the
        // device for it.
        long triggerAt = System.currentTimeMillis() + delaySeconds * 1000L;
        if (repeat) {
            // First fires at triggerAt, then every 24 hours.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, AlarmManager.INTERVAL_DAY, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        }

        Set<String> names = GetScheduledNames();
        // Adding a name that is already present changes nothing.
        names.add(name);
        SaveScheduledNames(names);

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "createPushNotifacation, name: " + name + ", delay: " + delaySeconds + ", repeat: " + repeat);
        }
    }

    public void removePushNotifacation(String name) {
        if (mContext == null) {
            FLog.e(TAG, "removePushNotifacation, init was not called");
            return;
        }

        if (name == null) {
            // Matches the empty name that createPushNotifacation uses for a missing name.
            name = "";
        }
        CancelScheduled(name);
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes a notification already shown under this name, using the tag and id that
        // PushNotifacationManager posts with.
        notificationManager.cancel(name, PushNotifacationManager.NOTIFICATION_ID);

        Set<String> names = GetScheduledNames();
        names.remove(name);
        SaveScheduledNames(names);
    }

    public void removeAllNotifacation() {
        if (mContext == null) {
            FLog.e(TAG, "removeAllNotifacation, init was not called");
            return;
        }

        // Only recorded names can have their alarms cancelled. cancelAll below, however, removes
        // every notification this app shows.
        for (String name : GetScheduledNames()) {
            CancelScheduled(name);
        }
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        // Clears the record, since no alarms remain.
        SaveScheduledNames(new HashSet<String>());
    }

    private void CancelScheduled(String name) {
        Intent intent = new Intent(mContext, PushNotifacationManager.class);
        intent.setAction(ACTION_PREFIX + name);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is created
        // just to cancel it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent as well means a later FLAG_NO_CREATE lookup for this
            // name finds nothing.
            pendingIntent.cancel();
        }
    }

    private Set<String> GetScheduledNames() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The set from getStringSet must not be changed in place, so a copy is returned for
        // callers to edit.
        return new HashSet<String>(prefs.getStringSet(PREFS_KEY_NAMES, new HashSet<String>()));
    }

    private void SaveScheduledNames(Set<String> names) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // the next GetScheduledNames sees the new set.
        mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putStringSet(PREFS_KEY_NAMES, names).apply();
    }

    /**
     * Trims before parsing: " 5 " gives 5. A null value throws NullPointerException and, like
     * "5.0" or "abc", gives the default.
     */
    static int ParseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Throwable ex) {
            return defaultValue;
        }
    }
}
