/*
 * Tests SocialGooglePlayReal's Google sign-in and its age-signals query. Login tries Credential
 * Manager first and falls back to the One Tap picker through Identity. Results reach the Unity
 * object given to InitSocialGooglePlayReal as OnSetEmail, OnSetAccount, OnSetToken and
 * OnSignInSucceeded, or as OnSignInFailed. setUp clears the static client id and helper and resets
 * accounts; tearDown resets accounts again so set accounts and listeners do not leak.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.credentials.CredentialManager;
import androidx.credentials.exceptions.GetCredentialCancellationException;

import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlaySignInTest {
    /**
     * The token's sub "1001" is what OnSetAccount reports.
     */
    private static final String JWT = PlayHost.jwt("1001");
    private MobaGameUnityActivity activity;

    @Before
    public void setUp() throws Exception {
        PlayHost.resetAccounts();
        ReflectionHelpers.setStaticField(SocialGooglePlayReal.class, "mClientId", "");
        ReflectionHelpers.setStaticField(SocialGooglePlayReal.class, "mSocialGooglePlayHelper", null);
        activity = PlayHost.unityActivity();
    }

    @After
    public void tearDown() {
        PlayHost.resetAccounts();
    }

    private void init(String clientId) {
        // Init stores the client id before InitSocialGooglePlayReal binds the activity and the
        // Unity object "Gp".
        SocialGooglePlayReal.Init(Collections.<String, Object>singletonMap("clientId", clientId));
        SocialGooglePlayReal.InitSocialGooglePlayReal(activity, "Gp");
    }

    private static List<String> signedIn(String email, String token) {
        // A successful sign-in sends, in order, the email, the account from the token's sub, the
        // token and then success.
        return List.of("Gp.OnSetEmail(" + email + ")", "Gp.OnSetAccount(1001)", "Gp.OnSetToken(" + token + ")", "Gp.OnSignInSucceeded()");
    }

    @Test
    public void loginThroughCredentialManager() {
        init("web-client");
        CredentialManager.setSignedInAccount(new GoogleIdTokenCredential("a@mail.test", JWT, "A"));
        SocialGooglePlayReal.Login();
        PlayHost.idle(0);
        assertEquals(signedIn("a@mail.test", JWT), PlayHost.sent());
        CredentialManager.setSignedInAccount(null);
        SocialGooglePlayReal.Login(); // signed in: the cached sign-in comes again without a prompt
        assertEquals(signedIn("a@mail.test", JWT), PlayHost.sent());

        SocialGooglePlayReal.Logout(); // drops the cached sign-in: the next login asks again
        // After logout Credential Manager has no account, so Login falls back to One Tap, which
        // answerOneTap then completes.
        Identity.setSignedInAccount(new SignInCredential("b@mail.test", "B", JWT));
        SocialGooglePlayReal.Login();
        PlayHost.idle(0);
        PlayHost.answerOneTap(activity, Activity.RESULT_OK);
        assertEquals(signedIn("b@mail.test", JWT), PlayHost.sent());
    }

    @Test
    public void oneTapFallbackAndItsFailures() {
        SocialGooglePlayReal.Login(); // before InitSocialGooglePlayReal: nothing happens
        init("web-client");
        SocialGooglePlayReal.Init(Collections.<String, Object>singletonMap("clientId", "")); // keeps "web-client"
        // Neither credential gives a usable token: the first attempt ends with a single
        // id_token_null failure.
        CredentialManager.setSignedInAccount(new GoogleIdTokenCredential("a@mail.test", "no-sub", "A"));
        Identity.setSignedInAccount(new SignInCredential("b@mail.test", "B", null));
        SocialGooglePlayReal.Login();
        PlayHost.idle(0);
        PlayHost.answerOneTap(activity, Activity.RESULT_OK);

        // A cancelled Credential Manager request followed by a dismissed picker gives user_cancel.
        CredentialManager.failNextRequest(new GetCredentialCancellationException("closed"));
        SocialGooglePlayReal.Login();
        PlayHost.idle(0);
        PlayHost.answerOneTap(activity, Activity.RESULT_CANCELED);

        // One Tap has no account either, which gives failure code 16 with its message.
        Identity.setSignedInAccount(null);
        SocialGooglePlayReal.Login();
        PlayHost.idle(0);
        assertEquals(List.of("Gp.OnSignInFailed(id_token_null)", "Gp.OnSignInFailed(user_cancel)",
                "Gp.OnSignInFailed(OneTapFailed:16: no Google account on this device)"), PlayHost.sent());
    }

    @Test
    public void loginWithoutClientIdFails() {
        init("");
        CredentialManager.setSignedInAccount(new GoogleIdTokenCredential("a@mail.test", JWT, "A"));
        SocialGooglePlayReal.Login();
        PlayHost.idle(0);
        // With an empty client id, sign-in fails with code 10 even though an account is set, and
        // no success is sent.
        assertEquals(List.of("Gp.OnSignInFailed(OneTapFailed:10: no Google ID token request with a server client id)"), PlayHost.sent());
    }

    @Test
    public void ageSignalsResultOrFailureAsJson() {
        init("web-client");
        // The JSON reports status 1 as SUPERVISED, the empty install id as null and the approval
        // date as epoch millis.
        AgeSignalsManager.setAgeSignals(new AgeSignalsResult(1, 13, 15, "", new Date(86400000L)));
        SocialGooglePlayReal.QueryAgeSignals();
        PlayHost.idle(0);
        AgeSignalsManager.setAgeSignals(null);
        // No signal is set, so the failure JSON carries errorCode -1 and the exception's class
        // name.
        SocialGooglePlayReal.QueryAgeSignals();
        PlayHost.idle(0);
        assertEquals(List.of("Gp.OnAgeSignalsResult({\"userStatus\":1,\"userStatusName\":\"SUPERVISED\",\"ageLower\":13,"
                        + "\"ageUpper\":15,\"installId\":null,\"mostRecentApprovalDate\":86400000})",
                "Gp.OnAgeSignalsFailed({\"errorCode\":-1,\"errorMsg\":\"no age signal for this user\",\"exception\":\"AgeSignalsException\"})"),
                PlayHost.sent());

        SocialGooglePlayReal.InitSocialGooglePlayReal(activity, ""); // no Unity object: nothing is sent
        SocialGooglePlayReal.QueryAgeSignals();
        PlayHost.idle(0);
        assertEquals(List.of(), PlayHost.sent());
    }
}
