/*
 * Gives the Play tests a ready game activity and resets the account state held in static fields of
 * the sign-in, Play Games and age-signal classes. It also runs the main looper, collects Unity
 * messages and completes the One Tap picker flow. Tests call unityActivity in setUp and
 * resetAccounts before and after, then alternate their calls with idle and sent. sent empties the
 * message list, so each check sees only the messages sent since the previous one.
 */
package com.privotix.unityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.credentials.CredentialManager;

import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.unity3d.player.UnityPlayer;
import com.weltara.sdk.activityEvents.ActivityEventListener;
import com.weltara.sdk.googleplay.SocialGooglePlayRealHelper;
import com.weltara.sdk.googleplaygames.MUFGooglePlayGamesHelper;
import com.weltara.sdk.googleplaygames.MUFGooglePlayGamesUpgrade;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** The host's part for the Play tests: the game activity after extraction, Unity's messages, the main looper. */
public class PlayHost {
    public static MobaGameUnityActivity unityActivity() throws Exception {
        // The flag under dragon2019/assets in the external files dir marks extraction as done for
        // the activity.
        File flag = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "dragon2019/assets/_extractor_2019_");
        flag.getParentFile().mkdirs();
        flag.createNewFile();
        MobaGameUnityActivity activity = Robolectric.buildActivity(MobaGameUnityActivity.class).setup().get();
        // Startup messages are run and dropped so they do not show up in a test's first sent().
        idle(0);
        UnityPlayer.messages.clear();
        return activity;
    }

    /** No Google account, Play Games player, age signal or achievement; no answer delays; no sign-in result listeners. */
    public static void resetAccounts() {
        // Drops result listeners left by earlier sign-ins, so a stale helper cannot also handle
        // the next activity result.
        ActivityEventListener.GetOnActivityResults().removeIf(l -> l instanceof SocialGooglePlayRealHelper
                || l instanceof MUFGooglePlayGamesUpgrade || l instanceof MUFGooglePlayGamesHelper);
        CredentialManager.setSignedInAccount(null);
        CredentialManager.failNextRequest(null);
        CredentialManager.setAnswerDelayMillis(0);
        Identity.setSignedInAccount(null);
        PlayGames.setSignedInPlayer(null);
        PlayGames.setAnswerDelayMillis(0, 0);
        AchievementsClient.clearAchievements();
        AgeSignalsManager.setAgeSignals(null);
    }

    public static void idle(long ms) {
        // Advances the looper clock by ms and runs the tasks due by then; 0 runs only what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** "object.method(text)" of each message sent to Unity since the last call. */
    public static List<String> sent() {
        List<String> out = new ArrayList<>();
        // Copying and clearing happen in one block under the list's lock, so code that also locks
        // it cannot add a message between them.
        synchronized (UnityPlayer.messages) {
            for (UnityPlayer.Message m : UnityPlayer.messages) {
                out.add(m.object + "." + m.method + "(" + m.text + ")");
            }
            UnityPlayer.messages.clear();
        }
        return out;
    }

    /** Plays the One Tap picker: its account is picked (or it is dismissed) and the result reaches the activity. */
    public static void answerOneTap(Activity activity, int resultCode) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
        // send starts the picker's activity; that started intent is then handed back as the result
        // data under the request's code.
        request.send();
        Intent picked = shadow.getNextStartedActivity();
        shadow.callOnActivityResult(request.requestCode, resultCode, picked);
    }

    /** A Google ID token whose payload holds this "sub". */
    public static String jwt(String sub) {
        // jwt("1001") puts {"sub":"1001"} in URL-safe base64 without padding between the fixed
        // parts "h" and "s".
        return "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(("{\"sub\":\"" + sub + "\"}").getBytes()) + ".s";
    }
}
