/*
 * Checks the crash handler that the splash installs. On an uncaught exception it must schedule an
 * RTC alarm that relaunches MobaGameSplashActivity in a new, cleared task, and then pass the
 * throwable on to the handler that was the default before it.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StartCrashHandlerTest extends StartBase {

    @Test
    public void crashSchedulesTheSplashRelaunchAndReachesThePreviousHandler() throws Exception {
        List<Throwable> seen = new ArrayList<>();
        // This previous handler records the throwable and then throws, so reaching it ends
        // uncaughtException with that exception.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            seen.add(e);
            throw new IllegalStateException("the previous handler ends here");
        });
        MobaGameMainActivity.SetRunningSplashValue(true); // each splash forwards at once
        // Two splashes install the handler twice. The singleton list below shows the previous
        // handler still sees the crash only once.
        for (int i = 0; i < 2; i++) { // the handler is installed by every splash
            Robolectric.buildActivity(MobaGameSplashActivity.class).create();
            assertNotNull(started(MobaGameUnityActivity.class));
        }
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof MobaCrashlyHandler);

        RuntimeException crash = new RuntimeException("crash");
        try {
            handler.uncaughtException(Thread.currentThread(), crash);
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals(Collections.singletonList(crash), seen);
        ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MobaGameSplashActivity.class.getName(), relaunch.getComponent().getClassName());
        // Only these two flag bits are compared, so other flags on the intent do not matter.
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(task, relaunch.getFlags() & task);
    }
}
