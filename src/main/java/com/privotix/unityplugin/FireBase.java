/*
 * Wraps Firebase Analytics for the Unity side. FireBaseInit must run first: it creates the shared
 * FirebaseAnalytics instance only when Google Play services report success. The other analytics
 * methods log and return while that instance is null. FireBaseGetAppInstanceId caches the instance
 * id in a static field and delivers it to a named Unity object through UnitySendMessage.
 * FirebaseSetlogEvent maps a parameter map onto a logged event. GetValue looks keys up in
 * mInitParameters and falls back to an empty string.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.weltara.sdk.Utile;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class FireBase
{
    static final String TAG = "FireBase";

    private static HashMap<String, String> mInitParameters = new HashMap<String, String>();
    private static FirebaseAnalytics mFirebaseAnalytics = null;
    private static boolean mAppInstanceIdGetting = false;
    private static String mAppInstanceId = null;

    public static void FireBaseInit(Context context)
    {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "FireBaseInit, context: " + context);
        }

        if(checkGooglePlayServicesAvailable(context) == false) {
            return;
        }

        FirebaseApp.initializeApp(context);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static void FireBaseGetAppInstanceId(final String gameObjectName)
    {
        if (mFirebaseAnalytics == null) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "FireBaseGetAppInstanceId, FirebaseAnalytics is null");
            }

            return;
        }

        // Returns before starting a request when Unity has no current activity, so no id is
        // fetched or cached until Unity is ready.
        if (UnityPlayer.currentActivity == null) {
            if (Utile.isDebug()) {
                Utile.LogWarn(TAG, "FireBaseGetAppInstanceId: Unity not ready");
            }

            return;
        }

        // A cached id is sent straight away without a new request. If the activity is finishing or
        // destroyed, the call returns without sending.
        if (mAppInstanceId != null) {
            if (UnityPlayer.currentActivity == null || UnityPlayer.currentActivity.isFinishing() || UnityPlayer.currentActivity.isDestroyed()) {
            } else {
                UnityPlayer.UnitySendMessage(gameObjectName, "OnFireBaseGetAppInstanceIdSuccess", mAppInstanceId);
            }

            return;
        }

        // While a request is pending, further calls return without sending anything. Only the
        // gameObjectName captured by the first call receives the result.
        if (mAppInstanceIdGetting) {
            if (Utile.isDebug()) {
                Utile.LogWarn(TAG, "FireBaseGetAppInstanceId, AppInstanceId is getting");
            }

            return;
        }

        mAppInstanceIdGetting = true;

        mFirebaseAnalytics.getAppInstanceId().addOnCompleteListener(new OnCompleteListener<String>()
        {
            @Override
            public void onComplete(Task<String> task)
            {
                // A failed task or a null result is stored as null, so a later call requests the id again.
                mAppInstanceId = task.isSuccessful() ? task.getResult() : null;

                if (Utile.isDebug()) {
                    if (mAppInstanceId != null) {
                        Utile.LogDebug(TAG, "FireBaseGetAppInstanceId, AppInstanceId is:" + mAppInstanceId);
                    } else {
                        Utile.LogDebug(TAG, "FireBaseGetAppInstanceId, AppInstanceId is null");
                    }
                }

                if (mAppInstanceId != null) {
                    if (UnityPlayer.currentActivity == null || UnityPlayer.currentActivity.isFinishing() || UnityPlayer.currentActivity.isDestroyed()) {
                    } else {
                        UnityPlayer.UnitySendMessage(gameObjectName, "OnFireBaseGetAppInstanceIdSuccess", mAppInstanceId);
                    }
                }

                // Cleared on both success and failure, so a later call can retry when no id was
                // cached.
                mAppInstanceIdGetting = false;
            }
        });
    }

    public static void FirebaseSetlogEvent(HashMap<String,Object> parameters)
    {
        if (mFirebaseAnalytics == null) {
            if(Utile.isDebug()) {
                Utile.LogError(TAG, "FirebaseSetlogEvent, FirebaseAnalytics is null");
            }

            return;
        }

        try
        {
            // Missing keys become empty strings. A present value that is not a String makes the
            // cast throw, and so does a null map; the catch below logs it and no event is sent.
            // The body value becomes the event name, and type and value become its parameters.
            String body = parameters.containsKey("body") ? (String) parameters.get("body") : "";
            String type = parameters.containsKey("type") ? (String) parameters.get("type") : "";
            String value = parameters.containsKey("value") ? (String) parameters.get("value") : "";

            Bundle bundle = new Bundle();

            bundle.putString("type", type);
            bundle.putString("value", value);

            mFirebaseAnalytics.logEvent(body, bundle);

            if(Utile.isDebug()) {
                Utile.LogDebug(TAG, "FirebaseSetlogEvent, parameters: " + parameters.toString());
            }
        } catch (Throwable e) {
            if(Utile.isDebug()) {
                Utile.LogError(TAG, "FirebaseSetlogEvent, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Returns an empty string for a null or empty key, or for a key absent from mInitParameters. A
     * key mapped to null returns null.
     */
    public static String GetValue(String key) {
        if (key == null) {
            return "";
        }

        if (key.isEmpty()) {
            return "";
        }

        if (mInitParameters == null) {
            return "";
        }

        if (!mInitParameters.containsKey(key)) {
            return "";
        }

        return mInitParameters.get(key);
    }

    protected static HashMap<String,Object> mRemoteConfigDefaults = new HashMap<String, Object>();

    public static void InitDefaultKeyValue(String key, String defaultValue) {
    }

    public static void InitRemoteConfig(Activity activity, String remoteConfigYmlName) {
    }

   public static String GetRemoteConfigStringValueByKey(String key) {
       return "";
    }

    public static long GetRemoteConfigLongValueByKey(String key) {
        return 0;
    }

    public static boolean GetRemoteConfigBoolValueByKey(String key) {
        return false;
    }

    /**
     * Any status other than ConnectionResult.SUCCESS, such as missing or outdated services,
     * returns false. That makes FireBaseInit skip Firebase setup.
     */
    public static boolean checkGooglePlayServicesAvailable(Context context)
    {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(context);

        if (result == ConnectionResult.SUCCESS) {
            // all good.
        } else {
            return false;
        }

        return true;
    }
}
