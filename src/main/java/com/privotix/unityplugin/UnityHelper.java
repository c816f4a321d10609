/*
 * Wraps UnitySendMessage so callers get false instead of a send when the target or method name is
 * null or empty, Unity has no current activity, or that activity is finishing or destroyed. Any
 * exception thrown while sending is caught and also yields false.
 */
package com.privotix.unityplugin;

import com.weltara.sdk.Utile;
import com.unity3d.player.UnityPlayer;

public class UnityHelper {
    private static final String TAG = "UnityHelper";

    /**
     * Returns true only when every guard passes and UnityPlayer.UnitySendMessage returns without
     * an exception.
     */
    public static boolean SafeUnitySendMessage(String sendTo, String msg, String param) {
        boolean success = true;
        try {
            if(sendTo == null || sendTo.isEmpty())
            {
                success = false;
                if(Utile.isDebug()) {
                    Utile.LogWarn(TAG, "SafeUnitySendMessage: gameObjectName is null or empty");
                }
                return success;
            }

            if(msg == null || msg.isEmpty())
            {
                success = false;
                if(Utile.isDebug()) {
                    Utile.LogWarn(TAG, "SafeUnitySendMessage: methodName is null or empty");
                }
                return success;
            }

            if (UnityPlayer.currentActivity == null) {
                success = false;
                if(Utile.isDebug()) {
                    Utile.LogWarn(TAG, "SafeUnitySendMessage: UnityPlayer.currentActivity is null");
                }
                return success;
            }

            // Sending to an activity that is shutting down is skipped rather than attempted.
            if (UnityPlayer.currentActivity.isFinishing() || UnityPlayer.currentActivity.isDestroyed()) {
                success = false;
                if(Utile.isDebug()) {
                    Utile.LogWarn(TAG, "SafeUnitySendMessage: Activity is finishing or destroyed");
                }
                return success;
            }

            // A null parameter is sent as an empty string.
            String strParam = (param == null) ? "" : param;
            UnityPlayer.UnitySendMessage(sendTo, msg, strParam);
        } catch (Throwable t) {
            success = false;
            if(Utile.isDebug()) {
                Utile.LogError(TAG, "SafeUnitySendMessage exception: " + t.toString());
            }
        }

        return success;
    }
}
