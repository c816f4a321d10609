/*
 * Connects a Unity game to a Google Play sign-in and age-signals helper and relays every outcome
 * back to a named Unity game object through UnitySendMessage. Init must run before
 * InitSocialGooglePlayReal, because the helper is built with whatever client id is stored at that
 * moment, and later Init calls never reach an existing helper. InitSocialGooglePlayReal creates
 * the helper, registers it for activity results and installs both listeners. Login, Logout and
 * QueryAgeSignals return without effect until that helper exists.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.weltara.sdk.Utile;
import com.weltara.sdk.activityEvents.ActivityEventListener;
import com.weltara.sdk.googleplay.SocialGooglePlayRealHelper;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class SocialGooglePlayReal {
    private static final String TAG = "SocialGooglePlayReal";
    /**
     * Stays empty unless Init receives a non-empty clientId, and is read only when the helper is
     * constructed.
     */
    private static String mClientId = "";

    private static Context mContext;
    private static String mUnityGameObject = "";

    private static SocialGooglePlayRealHelper mSocialGooglePlayHelper;

    /// Params:
    /// clientId: the client id handed to the Google Play sign-in helper
    public static void Init(final Map<String, Object> params) {
        if (params == null) {
            if (Utile.isDebug()) {
                Utile.LogError("SocialGooglePlayReal, Init, Error: parameters is null");
            }
            return;
        }

        String clientId = "";
        if (params.containsKey("clientId")) {
            clientId = params.get("clientId").toString();
        }

        if (Utile.isDebug()) {
            Utile.LogDebug("SocialGooglePlayReal, Init, clientId: " + clientId);
        }
        Log.e(TAG, ", Init, clientId: " + clientId);

        // Only a non-empty id replaces the stored one, so an Init call with a missing or empty
        // clientId keeps any earlier value.
        if (clientId != null && !clientId.isEmpty()) {
            mClientId = clientId;
        }
    }

    public static void InitSocialGooglePlayReal(Activity activity, String unityGameObject) {
        mContext = activity;
        mUnityGameObject = unityGameObject;

        // The helper takes the client id as it is now, and a new helper with new listeners is
        // built each time this method runs.
        mSocialGooglePlayHelper = new SocialGooglePlayRealHelper(activity, mClientId);
        // Registered with the activity-result dispatcher so the helper receives the results passed
        // through it.
        ActivityEventListener.RegisterOnActivityResult(mSocialGooglePlayHelper);
        Log.d(TAG, "InitSocialGooglePlayReal.Start");
        mSocialGooglePlayHelper.setSignInListener(new SocialGooglePlayRealHelper.SignInListener() {
            @Override
            public void onSignInSucceeded(String email, String accountId, String idToken) {
                Log.d(TAG, "onSignInSucceeded:" + accountId);
                // With no target game object the outcome is only logged, never sent.
                if (mUnityGameObject == null || mUnityGameObject.isEmpty())
                    return;

                // Email, account id and token are sent before OnSignInSucceeded, so the Unity side
                // can have all three by the time it handles the success message.
                UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetEmail", email);
                UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetAccount", accountId);
                UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetToken", idToken);
                UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSignInSucceeded", "");
            }

            @Override
            public void onSignInFailed(String error) {
                // A null error is replaced with fixed text so Unity always receives a non-null
                // reason.
                if (error == null)
                    error = "Unkhown Error";
                Log.d(TAG, "onSignInFailed:" + error);
                if (mUnityGameObject == null || mUnityGameObject.isEmpty())
                    return;

                UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSignInFailed", error);
            }
        });

        mSocialGooglePlayHelper.setAgeSignalsListener(new SocialGooglePlayRealHelper.AgeSignalsListener() {
            @Override
            public void onAgeSignalsSucceeded(String resultJson) {
                Log.d(TAG, "onAgeSignalsSucceeded:" + resultJson);
                if (mUnityGameObject == null || mUnityGameObject.isEmpty())
                    return;

                UnityPlayer.UnitySendMessage(mUnityGameObject, "OnAgeSignalsResult", resultJson);
            }

            @Override
            public void onAgeSignalsFailed(String error) {
                Log.d(TAG, "onAgeSignalsFailed:" + error);
                if (mUnityGameObject == null || mUnityGameObject.isEmpty())
                    return;

                UnityPlayer.UnitySendMessage(mUnityGameObject, "OnAgeSignalsFailed", error);
            }
        });
    }

    public static void Login() {
        // Before InitSocialGooglePlayReal has run there is no helper, and the call is silently
        // ignored.
        if (mSocialGooglePlayHelper == null)
            return;

        mSocialGooglePlayHelper.signIn();
    }

    public static void Logout() {
        if (mSocialGooglePlayHelper == null)
            return;

        mSocialGooglePlayHelper.signOut();
    }

    public static void QueryAgeSignals() {
        Log.d(TAG, "QueryAgeSignals");
        if (mSocialGooglePlayHelper == null)
            return;

        mSocialGooglePlayHelper.queryAgeSignals();
    }
}
