/*
 * Sends tagged intents to the running launcher and checks what each tag does. Tag 30001 with name,
 * title, body, delay and repeat extras schedules a notification alarm; 30002 with PushName removes
 * one; 30003 clears all; 600 finishes the activity and kills the process. A notification's click
 * intent brings Unity back and records its name. Deep links and launch extras must reach
 * PushNotification and MobaGameUnityActivity, also through the splash under the Korean locale, and
 * an extraction finished in the background posts a notification through an alarm.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Locale;

public class StartIntentsTest extends StartBase {
    private static final int ID = PushNotifacationManager.NOTIFICATION_ID;

    private Intent tag(int tag) {
        // Explicit intents to the launcher, with the TAG extra choosing what it does.
        return new Intent(app, MobaGameMainActivityWithExtractor.class).putExtra(TAG, tag);
    }

    private Intent push(String name, int delay, String repeat) {
        // delay goes as a string and the assertions read it as seconds: 60 and 120 give triggers
        // about 60000 ms apart.
        return tag(30001).putExtra("name", name).putExtra("title", "Title " + name).putExtra("body", "Body " + name)
                .putExtra("delay", "" + delay).putExtra("repeat", repeat);
    }

    private static ScheduledAlarm alarm(ShadowAlarmManager alarms, String name) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Alarms are matched by the name extra of the PendingIntent's saved intent; null when
            // none has it.
            if (name.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("name"))) {
                return alarm;
            }
        }
        return null;
    }

    private String title(ShadowNotificationManager notifications, String name) {
        // Notifications use the push name as tag with the shared ID, so each name has its own
        // slot.
        Notification n = notifications.getNotification(name, ID);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + "/" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void launcherTagsScheduleRemoveAndPostNotificationsAndEndTheApp() throws Exception {
        ActivityController<MobaGameMainActivityWithExtractor> c = launchWithoutArchive(launchIntent());
        assertNotNull(started(MobaGameUnityActivity.class));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

        c.newIntent(push("a", 60, "false")).newIntent(push("b", 120, "true"));
        // After scheduling, the launcher brings Unity forward with tag 700; started() drops the
        // earlier Unity start on the way.
        assertEquals(700, started(MobaGameUnityActivity.class).getIntExtra(TAG, 0));
        ScheduledAlarm a = alarm(alarms, "a");
        ScheduledAlarm b = alarm(alarms, "b");
        // 1000 ms of slack, since each alarm is set from the clock when its intent arrives.
        assertEquals(60000, b.triggerAtTime - a.triggerAtTime, 1000);
        assertEquals(0, a.interval);
        // repeat "true" gives a daily repeating alarm; "false" gives a one-shot with interval 0.
        assertEquals(AlarmManager.INTERVAL_DAY, b.interval);

        alarms.fireAlarm(a);
        // idle(0) runs what the fired alarm left on the main looper, which posts the notification.
        idle(0);
        assertEquals("Title a/Body a", title(notifications, "a"));
        // the click brings the launcher with the notification's name
        c.newIntent(shadowOf(notifications.getNotification("a", ID).contentIntent).getSavedIntent());
        assertEquals("a", ReflectionHelpers.getField(PushNotification.getInstance(), "mLaunchNotification"));
        assertEquals(400, started(MobaGameUnityActivity.class).getIntExtra(TAG, 0));

        c.newIntent(tag(30002).putExtra("PushName", "a"));
        // 30002 removes both the shown notification and the pending alarm for that name, leaving
        // only b's alarm.
        assertNull(title(notifications, "a"));
        assertEquals(Collections.singletonList(b), alarms.getScheduledAlarms());
        alarms.fireAlarm(b);
        idle(0);
        assertEquals("Title b/Body b", title(notifications, "b"));
        c.newIntent(tag(30003));
        // 30003 cancels every alarm and every notification.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, notifications.size());

        c.newIntent(tag(600));
        assertTrue(c.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void deepLinkAndLaunchExtrasReachPushNotificationAndUnity() throws Exception {
        launchWithoutArchive(launchIntent().setData(Uri.parse("moba://open/1")).putExtra("campaign", "spring"));
        Intent unity = started(MobaGameUnityActivity.class);
        assertEquals("moba://open/1", MobaGameMainActivity.GetDeepLinkUrl());
        // Launch extras reach PushNotification as a JSON object built from the intent's extras.
        assertEquals("{\"campaign\":\"spring\"}", ReflectionHelpers.getField(PushNotification.getInstance(), "mLaunchExtras"));
        Robolectric.buildActivity(MobaGameUnityActivity.class, unity).create();
        assertEquals("moba://open/1", MobaGameUnityActivity.getDeepLinkURI());
        assertEquals("handed once", "", MobaGameUnityActivity.getDeepLinkURI());

        // Korean: the link goes on through the splash
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.KOREA);
        try {
            launchWithoutArchive(launchIntent().setAction(Intent.ACTION_VIEW).setData(Uri.parse("a2game://guild/5?invite=kr")));
            // Under the Korean locale the launcher starts the splash, and the link must survive
            // the hop from the splash to Unity.
            Robolectric.buildActivity(MobaGameSplashActivity.class, started(MobaGameSplashActivity.class)).create().start().resume();
            Robolectric.buildActivity(MobaGameUnityActivity.class, started(MobaGameUnityActivity.class)).create();
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("a2game://guild/5?invite=kr", MobaGameUnityActivity.getDeepLinkURI());
    }

    @Test
    public void extractionFinishedInTheBackgroundPostsANotification() throws Exception {
        // Marking this process cached puts the app in the background; in the foreground no such
        // alarm is scheduled.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        archive("OneEntry.dat", "Resources.dat");
        ActivityController<MobaGameMainActivityWithExtractor> c = launch(launchIntent());
        joinExtractor();
        c.start().resume().visible();
        assertNotNull(started(MobaGameUnityActivity.class));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The alarm for the finished extraction is named "99"; firing it posts the app name as
        // title and the unpack-finished text as body.
        alarms.fireAlarm(alarm(alarms, "99"));
        idle(0);
        assertEquals(app.getString(R.string.app_name) + "/" + app.getString(R.string.resource_unpack_finished_push),
                title(shadowOf(app.getSystemService(NotificationManager.class)), "99"));
    }
}
