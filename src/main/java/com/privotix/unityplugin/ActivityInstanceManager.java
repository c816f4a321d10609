/*
 * One static slot: SetupEnvironment overwrites it, GetCurrentActivity returns it, and it stays
 * null until the first SetupEnvironment call.
 */
package com.privotix.unityplugin;

import android.app.Activity;

/**
 * Keeps the activity that last set up the environment; DeviceEnvironment reads paths and the window
 * through it.
 */
public class ActivityInstanceManager {
    private static Activity mCurrentActivity = null;

    public static void SetupEnvironment(Activity activity) {
        mCurrentActivity = activity;
    }

    public static Activity GetCurrentActivity() {
        return mCurrentActivity;
    }
}
