/*
 * Bridges Unity to Google sign-in and achievements through static entry points. Init must run
 * first: it creates the upgrader, registers it for activity results and gives it a listener that
 * turns sign-in outcomes into UnitySendMessage calls to the named game object. Every other entry
 * point passes its call to that upgrader and returns without effect when Init has not run.
 */
package com.weltara.sdk.googleplaygames;

import com.weltara.sdk.activityEvents.ActivityEventListener;
import com.unity3d.player.UnityPlayer;

public class MUFGooglePlayGames
{
    private static final String TAG = "MUFGooglePlayGames";

    private static String mClientId = "";
    /**
     * Target of every UnitySendMessage; when it is null or empty, sign-in results are dropped and
     * nothing reaches Unity.
     */
    private static String mUnityGameObject = "";

    private static MUFGooglePlayGamesHelper mHelper;
    private static MUFGooglePlayGamesUpgrade mUpgrader;
    private static MUFGooglePlayGamesUpgrade.SignInListener signInListener;


    /**
     * Each call replaces the upgrader and the listener, so later entry points act on the newest
     * instance.
     */
    public static void Init(final String clientId, final String unityGameObject)
    {
        mClientId = clientId;
        mUnityGameObject = unityGameObject;

        mUpgrader = new MUFGooglePlayGamesUpgrade(mClientId);

        // Registers the upgrader for activity results before any sign-in can start.
        ActivityEventListener.RegisterOnActivityResult(mUpgrader);

        signInListener = new MUFGooglePlayGamesUpgrade.SignInListener()
        {
            @Override
            public void onSignInSucceeded(String email, String account, String token, String openId)
            {
                // The four values go out first, one message each, and OnSignInSucceeded goes last
                // with an empty payload, so the receiver can treat it as the signal that the
                // values are set.
                if (mUnityGameObject != null && !mUnityGameObject.isEmpty())
                {
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetEmail", email);
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetAccount", account);
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetToken", token);
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetOpenId", openId);
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSignInSucceeded", "");
                }
            }

            @Override
            public void onSignInFailed(String errorMsg)
            {
                // Replaced so that Unity always gets a non-null string.
                if (errorMsg == null)
                {
                    errorMsg = "Unkhown Error";
                }

                if (mUnityGameObject != null && !mUnityGameObject.isEmpty())
                {
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSignInFailed", errorMsg);
                }
            }
        };

        mUpgrader.setSignInListener(signInListener);
    }

    /**
     * Maps to the upgrader's silent sign-in. Like every entry point below, it sends nothing to
     * Unity when Init has not run.
     */
    public static void LoginWithoutToken()
    {
        if(mUpgrader == null)
        {
            return;
        }

        mUpgrader.signInSilently();
    }

    public static void Login()
    {
        if(mUpgrader == null)
        {
            return;
        }

        mUpgrader.signIn();
    }

    public static void Logout()
    {
        if(mUpgrader == null)
        {
            return;
        }

        mUpgrader.signOut();
    }

    public static void UnlockAchievement(String achievementID)
    {
        if(mUpgrader == null)
        {
            return;
        }

        mUpgrader.unlockAchievement(achievementID);
    }

    public static void IncrementAchievement(String achievementID, int numSteps)
    {
        if(mUpgrader == null)
        {
            return;
        }

        mUpgrader.incrementAchievement(achievementID, numSteps);
    }

    public static void IncrementAchievementImmediate(String achievementID, int numSteps)
    {
        if(mUpgrader == null)
        {
            return;
        }

        mUpgrader.incrementAchievementImmediate(achievementID, numSteps);
    }

    public static void SetAchievementSteps(String achievementID, int numSteps)
    {
        if(mUpgrader == null)
        {
            return;
        }

        mUpgrader.setAchievementSteps(achievementID, numSteps);
    }

    public static void ShowAchievements()
    {
        if(mUpgrader == null)
        {
            return;
        }

        mUpgrader.showAchievements();
    }
}
