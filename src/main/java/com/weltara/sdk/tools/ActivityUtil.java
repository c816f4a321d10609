/*
 * Gives SDK code the activity Unity runs in through a singleton, plus a static helper for running
 * work on the Android main thread.
 */
package com.weltara.sdk.tools;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

public class ActivityUtil {
    private static final ActivityUtil mInstance = new ActivityUtil();

    public static ActivityUtil getInstance() {
        return mInstance;
    }

    /**
     * The activity Unity currently runs in, null when there is none.
     */
    public Activity getCurrentActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * Runs the task at once on the main thread, otherwise posts it to the main looper.
     */
    public static void runTaskOnUIThread(Runnable task) {
        // Comparing loopers tells whether the caller is already on the main thread. There the task
        // finishes before this method returns; from any other thread it runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
