/*
 * Reads this process's total PSS memory in kilobytes through the ActivityManager, which is fetched
 * from Unity's current activity on first use and cached in a static field. Every failure path logs
 * and returns 0, so a caller cannot tell an error from a zero reading.
 */
package com.weltara.performance.thread;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class DeviceUtil{
    static final String TAG = "PerformanceUtils";
    /**
     * Stays null until a live activity is found, so early calls retry the lookup each time.
     */
    static ActivityManager activityManager = null;
    public static int GetPssKb()
    {
        try {
            if (activityManager == null) {
                Activity curActivity = UnityPlayer.currentActivity;
                if (curActivity == null || curActivity.isFinishing() || curActivity.isDestroyed()) {
                    Log.e(TAG, "GetPssKb: Activity is null or finishing/destroyed");
                    return 0;
                }
                activityManager = (ActivityManager) curActivity.getSystemService(Context.ACTIVITY_SERVICE);
            }
            
            if (activityManager == null) {
                Log.e(TAG, "GetPssKb: ActivityManager is null");
                return 0;
            }
            
            // Slot 0 of the shared GlobalVars array carries the pid, and only the first MemoryInfo
            // in the result is read.
            GlobalVars.arrInt1[0] = android.os.Process.myPid();
            android.os.Debug.MemoryInfo mi = activityManager.getProcessMemoryInfo(GlobalVars.arrInt1)[0];
            return mi.getTotalPss();
        } catch (Exception e) {
            Log.e(TAG, "GetPssKb exception: " + e.getMessage());
            return 0;
        }
    }
}
