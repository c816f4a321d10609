/*
 * Drives MUFGooglePlayGames and MUFGooglePlayGamesHelper through the Play Games, Credential
 * Manager and One Tap classes that PlayHost and the tests configure, and checks the messages sent
 * to the Unity object named in Init. A successful login is expected to send email, account, auth
 * token, OpenID and success, in that order; a failed one sends a single OnSignInFailed with a
 * reason. Time is simulated: PlayHost.idle moves the clock, and answer delays push each sign-in
 * stage past its timeout. setUp resets accounts and the static mUpgrader, then signs in a default
 * player and Google account.
 */
package com.weltara.sdk.googleplaygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.credentials.CredentialManager;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.privotix.unityplugin.MobaGameUnityActivity;
import com.privotix.unityplugin.PlayHost;
import com.weltara.sdk.activityEvents.ActivityEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    /**
     * A token built around the id g-77, which the OpenID message is expected to echo.
     */
    private static final String JWT = PlayHost.jwt("g-77");
    private MobaGameUnityActivity activity;

    @Before
    public void setUp() throws Exception {
        PlayHost.resetAccounts();
        // mUpgrader is static and survives between tests, so it is cleared by reflection. tearDown
        // only resets the accounts.
        ReflectionHelpers.setStaticField(MUFGooglePlayGames.class, "mUpgrader", null);
        PlayGames.setSignedInPlayer(new Player("p-1", "Hero"));
        CredentialManager.setSignedInAccount(new GoogleIdTokenCredential("a@mail.test", JWT, "A"));
        activity = PlayHost.unityActivity();
    }

    @After
    public void tearDown() {
        PlayHost.resetAccounts();
    }

    /**
     * Starts a silent or an explicit login, then moves simulated time on by idleMs so that delayed
     * answers and timeouts can run. It returns the messages sent since the last read, because a
     * later test expects the list to be empty right after being read.
     */
    private static List<String> login(boolean silently, long idleMs) {
        if (silently) {
            MUFGooglePlayGames.LoginWithoutToken();
        } else {
            MUFGooglePlayGames.Login();
        }
        PlayHost.idle(idleMs);
        return PlayHost.sent();
    }

    @Test
    public void loginSendsPlayerAuthCodeAndOpenId() {
        MUFGooglePlayGames.Init("web-client", "Pg");
        List<String> sent = login(true, 0);
        // Five messages. The token at index 2 differs from run to run, so it is matched by pattern
        // and the other four are compared exactly.
        assertEquals(5, sent.size());
        assertEquals(List.of("Pg.OnSetEmail(Hero)", "Pg.OnSetAccount(p-1)", "Pg.OnSetOpenId(g-77)", "Pg.OnSignInSucceeded()"),
                List.of(sent.get(0), sent.get(1), sent.get(3), sent.get(4)));
        // The auth token is expected to be 32 word characters long.
        assertTrue(sent.get(2).matches("Pg\\.OnSetToken\\(\\w{32}\\)"));

        MUFGooglePlayGames.Logout();
        // A silent login after Logout repeats every message, token included, so the auth code is
        // cached rather than fetched again.
        assertEquals(sent, login(true, 0)); // cached: no new auth code
        List<String> again = login(false, 0); // explicit login after a silent one asks again
        // The explicit login fetches a new auth code, yet the OpenID message stays the same.
        assertNotEquals(sent.get(2), again.get(2));
        assertEquals(sent.get(3), again.get(3));
    }

    @Test
    public void openIdThroughOneTapAndItsFailures() {
        MUFGooglePlayGames.Init("web-client", "Pg");
        // With no Credential Manager account, OpenID falls back to One Tap. Cancelling it fails
        // the attempt, and a second answer for the finished attempt must send nothing.
        CredentialManager.setSignedInAccount(null);
        Identity.setSignedInAccount(new SignInCredential("b@mail.test", "B", PlayHost.jwt("g-88")));
        List<String> sent = login(false, 0);
        PlayHost.answerOneTap(activity, Activity.RESULT_CANCELED);
        PlayHost.answerOneTap(activity, Activity.RESULT_OK); // stale: the attempt is over
        Identity.setSignedInAccount(null);
        CredentialManager.failNextRequest(new GetCredentialCancellationException("closed"));
        sent.addAll(login(false, 0));
        CredentialManager.failNextRequest(new GetCredentialException("no provider"));
        sent.addAll(login(false, 0));
        sent.addAll(login(false, 0));
        PlayGames.setSignedInPlayer(new Player("", "Nobody"));
        sent.addAll(login(false, 0));
        PlayGames.setSignedInPlayer(null);
        sent.addAll(login(false, 0));
        PlayGames.setSignedInPlayer(new Player("p-1", "Hero"));
        MUFGooglePlayGames.Init("", "Pg");
        sent.addAll(login(true, 0));
        // The reasons in order are: One Tap cancelled, picker cancelled, another Credential
        // Manager error, One Tap with no account, a player with an empty id, no player, and an
        // empty web client id on a silent login.
        assertEquals(List.of("Pg.OnSignInFailed(UserCancelled)", "Pg.OnSignInFailed(UserCancelled)", "Pg.OnSignInFailed(EnvironmentError)",
                "Pg.OnSignInFailed(OneTapBeginSignInFailed)", "Pg.OnSignInFailed(PlayerFailed)", "Pg.OnSignInFailed(signInIntentGames.Failed)",
                "Pg.OnSignInFailed(AuthFailed)"), sent);

        MUFGooglePlayGames.Init("web-client", "Pg");
        Identity.setSignedInAccount(new SignInCredential("b@mail.test", "B", PlayHost.jwt("g-88")));
        login(false, 20000); // time in the One Tap UI does not count
        PlayHost.answerOneTap(activity, Activity.RESULT_OK);
        // Index 3 is the OpenID message, after the email, account and token messages.
        assertEquals("Pg.OnSetOpenId(g-88)", PlayHost.sent().get(3));
    }

    @Test
    public void stageTimeoutsAndStaleAttempts() {
        MUFGooglePlayGames.Init("web-client", "Pg");
        // The first delay applies to the auth code and the second to the player, judging by the
        // reasons expected below. 20000 ms against 15000 ms of idling times out the first, then
        // the second, then both.
        PlayGames.setAnswerDelayMillis(20000, 0);
        List<String> sent = login(false, 15000);
        PlayGames.setAnswerDelayMillis(0, 20000);
        sent.addAll(login(false, 15000));
        PlayGames.setAnswerDelayMillis(20000, 20000);
        sent.addAll(login(false, 15000));
        PlayGames.setAnswerDelayMillis(0, 0);
        // Play Games answers at once here, so only Credential Manager is late and the OpenID stage
        // times out.
        CredentialManager.setAnswerDelayMillis(20000);
        sent.addAll(login(false, 15000));
        PlayHost.idle(10000); // late answers of the timed-out attempts
        assertEquals(List.of("Pg.OnSignInFailed(AuthCodeTimeout)", "Pg.OnSignInFailed(PlayerTimeout)",
                "Pg.OnSignInFailed(AuthAndPlayerTimeout)", "Pg.OnSignInFailed(OpenIdTimeout)"), sent);
        assertEquals(List.of(), PlayHost.sent());

        // This attempt waits 5000 ms for its auth code, but after 1000 ms a new login replaces it.
        // Its late answer lands during the next 10000 ms idle and must be ignored.
        PlayGames.setAnswerDelayMillis(5000, 0);
        login(false, 1000);
        PlayGames.setAnswerDelayMillis(0, 0);
        CredentialManager.setAnswerDelayMillis(0);
        assertEquals(5, login(false, 10000).size()); // only the newer attempt reports
    }

    @Test
    public void achievements() {
        // Sets the total steps for each achievement; "one" takes a single step.
        AchievementsClient.defineAchievement("one", 1);
        AchievementsClient.defineAchievement("five", 5);
        AchievementsClient.defineAchievement("ten", 10);
        // Calls made before Init and before sign-in are expected to do nothing, so "one" is still
        // locked in the check that follows sign-in.
        MUFGooglePlayGames.UnlockAchievement("one"); // before Init
        MUFGooglePlayGames.Init("web-client", "Pg");
        MUFGooglePlayGames.UnlockAchievement("one"); // before sign-in
        login(false, 0);
        MUFGooglePlayGames.IncrementAchievement("five", 2);
        assertEquals(List.of(false, 2), List.of(AchievementsClient.isUnlocked("one"), AchievementsClient.getCurrentSteps("five")));

        MUFGooglePlayGames.UnlockAchievement("one");
        // Three more steps take "five" to 5 of 5, which unlocks it. SetAchievementSteps sets an
        // absolute count: 7 of 10 for "ten".
        MUFGooglePlayGames.IncrementAchievementImmediate("five", 3);
        MUFGooglePlayGames.SetAchievementSteps("ten", 7);
        MUFGooglePlayGames.ShowAchievements();
        // Idling lets the posted calls and the launch of the achievements screen run.
        PlayHost.idle(0);
        assertEquals(List.of(true, true, 7), List.of(AchievementsClient.isUnlocked("one"), AchievementsClient.isUnlocked("five"),
                AchievementsClient.getCurrentSteps("ten")));
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, shown.intent.getAction());
        // The request code that the achievements screen is expected to be started with.
        assertEquals(9007, shown.requestCode);
    }

    @Test
    public void helperSignsInThroughCredentialManagerOrOneTap() {
        List<String> heard = new ArrayList<>();
        MUFGooglePlayGamesHelper helper = new MUFGooglePlayGamesHelper("web-client");
        // Registered so that One Tap results delivered to the activity reach the helper.
        ActivityEventListener.RegisterOnActivityResult(helper);
        helper.setSignInListener(new MUFGooglePlayGamesHelper.SignInListener() {
            @Override
            public void onSignInSucceeded(String email, String id, String idToken) {
                heard.add(email + "," + id);
            }

            @Override
            public void onSignInFailed(String errorMsg) {
                heard.add(errorMsg);
            }
        });
        // The expected list below follows these calls in order. A silent sign-in with no account
        // gives sign_in_required, and an explicit one with no account anywhere gives the One Tap
        // failure text. A cancelled One Tap gives user_cancel. Then come two Credential Manager
        // successes, the second from cache, and two One Tap successes, the second from cache.
        CredentialManager.setSignedInAccount(null);
        helper.signInSilently(); // no One Tap prompt
        PlayHost.idle(0);
        helper.signIn();
        PlayHost.idle(0);
        Identity.setSignedInAccount(new SignInCredential("b@mail.test", "B", PlayHost.jwt("g-88")));
        helper.signIn();
        PlayHost.idle(0);
        PlayHost.answerOneTap(activity, Activity.RESULT_CANCELED);
        CredentialManager.setSignedInAccount(new GoogleIdTokenCredential("a@mail.test", JWT, "A"));
        helper.signInSilently();
        PlayHost.idle(0);
        helper.signInSilently(); // cached
        CredentialManager.setSignedInAccount(null);
        helper.signIn(); // after a silent sign-in: asks again
        PlayHost.idle(0);
        PlayHost.answerOneTap(activity, Activity.RESULT_OK);
        helper.signIn(); // cached
        assertEquals(List.of("sign_in_required", "OneTapFailed:16: no Google account on this device", "user_cancel", "a@mail.test,g-77",
                "a@mail.test,g-77", "b@mail.test,g-88", "b@mail.test,g-88"), heard);
    }
}
