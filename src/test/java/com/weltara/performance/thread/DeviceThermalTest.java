/*
 * Tests DeviceUtil.GetPssKb and Thermal under Robolectric, with two shadows that make the
 * PowerManager headroom and ActivityManager memory info settable. UnityPlayer.currentActivity
 * supplies the system services, and the static caches in DeviceUtil and Thermal are reset around
 * each test so a failed or stale lookup does not leak. Thermal.Init must succeed before the
 * headroom, status and listener calls answer anything but zero.
 */
package com.weltara.performance.thread;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.PowerManager;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceThermalTest.ShadowHeadroom.class, DeviceThermalTest.ShadowPss.class})
public class DeviceThermalTest {
    /** Robolectric answers NaN for the headroom; this lets a test set it. */
    @Implements(PowerManager.class)
    public static class ShadowHeadroom extends ShadowPowerManager {
        /**
         * Both readings start as NaN, the value Thermal treats as unavailable. setUp restores NaN
         * so an earlier test's readings do not carry over.
         */
        static float now = Float.NaN;
        static float forecast = Float.NaN;

        @Implementation
        protected float getThermalHeadroom(int forecastSeconds) {
            // A request for 0 seconds is the current reading, and any other horizon returns the
            // forecast, so GetThermalHeadroomForecast(10) reads forecast.
            return forecastSeconds == 0 ? now : forecast;
        }
    }

    /** Robolectric answers no memory info; this gives a fixed PSS for the asked pid. */
    @Implements(ActivityManager.class)
    public static class ShadowPss extends ShadowActivityManager {
        /**
         * Records the first pid asked for, so the test can check that DeviceUtil asks about its
         * own process.
         */
        static int pid;

        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            pid = pids[0];
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            // 1000 dalvik plus 234 native is the 1234 that GetPssKb is expected to return.
            info.dalvikPss = 1000;
            info.nativePss = 234;
            return new Debug.MemoryInfo[] {info};
        }
    }

    private ActivityController<Activity> controller;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        ShadowHeadroom.now = Float.NaN;
        ShadowHeadroom.forecast = Float.NaN;
        // activityManager is a static cache. Clearing it makes each test look the service up again
        // from the current activity.
        DeviceUtil.activityManager = null;
        UnityPlayer.currentActivity = null;
    }

    @After
    public void tearDown() {
        DeviceUtil.activityManager = null;
        UnityPlayer.currentActivity = null;
        // Init with no current activity fails, as thermalUnavailableAnswersZero shows, which
        // leaves Thermal in its unavailable state for the next test.
        Thermal.Init();
    }

    @Test
    public void getPssKb() {
        assertEquals(0, DeviceUtil.GetPssKb());
        UnityPlayer.currentActivity = controller.get();
        controller.pause().stop().destroy();
        // Both with no activity and with a destroyed activity, the PSS lookup answers 0.
        assertEquals(0, DeviceUtil.GetPssKb());

        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // 1000 + 234 = 1234, the sum of the two PSS parts the shadow sets.
        assertEquals(1234, DeviceUtil.GetPssKb());
        assertEquals(android.os.Process.myPid(), ShadowPss.pid);
    }

    @Test
    public void thermalReadsPowerManager() {
        UnityPlayer.currentActivity = controller.get();
        ShadowHeadroom.now = 0.734f;
        assertTrue(Thermal.Init());
        // 0.734 becomes 73: the ratio is multiplied by 100 and the fraction dropped.
        assertEquals(73, Thermal.GetThermalHeadroom());
        ShadowHeadroom.forecast = 0.9f;
        assertEquals(90, Thermal.GetThermalHeadroomForecast(10));
        ShadowHeadroom.now = Float.NaN;
        // The 90 comes from the forecast call just above, so current and forecast readings share
        // one last value, and a NaN reading returns it.
        assertEquals("a NaN reading gives the last value", 90, Thermal.GetThermalHeadroom());

        ShadowPowerManager power = shadowOf((PowerManager) controller.get().getSystemService(Context.POWER_SERVICE));
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, Thermal.GetThermalStatus());
        List<Integer> seen = new ArrayList<>();
        // The listener is added after the status was set to SEVERE, so it receives only the later
        // change to CRITICAL.
        Thermal.AddStatusChangedListener(seen::add);
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_CRITICAL);
        assertEquals(List.of(PowerManager.THERMAL_STATUS_CRITICAL), seen);
    }

    @Test
    public void thermalUnavailableAnswersZero() {
        // Init fails with no activity, with a NaN headroom and with a zero headroom. Each failure
        // leaves Thermal unavailable.
        assertFalse("no activity", Thermal.Init());
        UnityPlayer.currentActivity = controller.get();
        assertFalse("NaN headroom", Thermal.Init());
        ShadowHeadroom.now = 0f;
        assertFalse("zero headroom", Thermal.Init());
        ShadowHeadroom.forecast = 0.5f;
        ShadowPowerManager power = shadowOf((PowerManager) controller.get().getSystemService(Context.POWER_SERVICE));
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        // After a failed Init, every getter answers 0 and no PowerManager listener is registered,
        // even though the shadow now has a forecast and a SEVERE status.
        assertEquals(0, Thermal.GetThermalStatus());
        assertEquals(0, Thermal.GetThermalHeadroom());
        assertEquals(0, Thermal.GetThermalHeadroomForecast(10));
        Thermal.AddStatusChangedListener(status -> { });
        assertTrue(power.getThermalStatusListeners().isEmpty());
    }
}
