/*
 * Signs a Unity player into Google Play Games, then collects a server auth code, the player record
 * and a Google account ID, and afterwards serves achievement calls. A public signIn or
 * signInSilently call opens a numbered attempt. Games authentication leads to afterAuthSuccess,
 * which runs the auth-code and player requests side by side. Once both finish, fetchGoogleId asks
 * the Credential Manager for a Google ID token, falling back to One Tap, whose result returns
 * through onActivityResult. Every asynchronous callback compares its captured attempt number with
 * mActiveSignInAttemptId, each pre-picker stage is bounded by a 15-second main-looper timer, and
 * every outcome ends in handleSignIn.
 */
package com.weltara.sdk.googleplaygames;

import android.app.Activity;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.gamessignin.AuthResponse;
import com.google.android.gms.games.gamessignin.AuthScope;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.weltara.sdk.Utile;
import com.weltara.sdk.activityEvents.IOnActivityResult;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;

public class MUFGooglePlayGamesUpgrade implements IOnActivityResult {
    private static final String TAG = "MUFGooglePlayGamesUpgrade";
    /**
     * Both stage limits are 15000 ms, or 15 seconds, counted from when startAuthStageTimeout or
     * startOpenIdStageTimeout posts its runnable on mMainHandler.
     */
    private static final long AUTH_STAGE_TIMEOUT_MS = 15000L;
    private static final long OPEN_ID_STAGE_TIMEOUT_MS = 15000L;

    /**
     * Server client ID passed to requestServerSideAccess, GetGoogleIdOption and the One Tap
     * request; it is set only by the constructor.
     */
    private String mClientId = "";

    private static final int RC_ACHIEVEMENT_UI = 9007;
    /**
     * Request code used to launch the One Tap intent sender, so that its result can be told apart
     * when the host forwards it to onActivityResult.
     */
    private static final int RC_GOOGLE_SIGN_IN = 9008;

    public interface SignInListener {
        /**
         * On success the arguments are mEmail, mId, mIdToken and mOpenId, which handleSignIn fills
         * from the player display name, the player ID, the server auth code and the Google account
         * ID, in that order.
         */
        void onSignInSucceeded(String email, String id, String idToken, String openId);

        void onSignInFailed(String errorMsg);
    }

    private SignInListener mSignInListener = null;

    /**
     * Set true by signInSilently and false by signIn; signIn reads it to decide whether a cached
     * success may be reported without starting a new attempt.
     */
    private boolean mIsSignInSilently = false;
    /**
     * Tracks the last reported outcome; isSignedIn does not read it and checks the four stored
     * strings instead.
     */
    private boolean mIsSignedIn = false;

    /**
     * Identity handed to the listener: cleared at the start of every attempt and on failure, and
     * filled only by a successful handleSignIn.
     */
    private String mEmail = "";
    private String mId = "";
    private String mIdToken = "";
    private String mOpenId = "";

    private GamesSignInClient gamesSignInClient;
    private AchievementsClient mAchievementsClient;
    /**
     * True from the start of fetchGoogleId until the attempt ends; handleGoogleSignInResult
     * ignores any result that arrives while it is false.
     */
    private boolean mIsFetchingGoogleId = false;
    /**
     * Zero means no attempt is active, and handleSignIn resets it to zero. mLastSignInAttemptId
     * only grows, so each new attempt gets a number that no earlier callback holds.
     */
    private int mActiveSignInAttemptId = 0;
    private int mLastSignInAttemptId = 0;
    /**
     * Results of the two parallel requests made by afterAuthSuccess, with their done flags and
     * error codes, kept until maybeContinueAfterAuthStage sees that both have finished.
     */
    private String mPendingDisplayName = "";
    private String mPendingPlayerId = "";
    private String mPendingAuthCode = "";
    private boolean mPendingAuthDone = false;
    private boolean mPendingPlayerDone = false;
    private String mPendingAuthError = "";
    private String mPendingPlayerError = "";
    /**
     * Timers post to the main looper, the thread Play services Task listeners use by default, so
     * timeout and completion callbacks take turns on the shared pending fields.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Runnable mAuthStageTimeoutRunnable;
    private Runnable mOpenIdStageTimeoutRunnable;

    /**
     * Read once from UnityPlayer.currentActivity when the object is built; nothing reassigns it
     * later.
     */
    private Activity mActivity = UnityPlayer.currentActivity;

    public void setSignInListener(SignInListener signInListener) {
        this.mSignInListener = signInListener;
    }

    public MUFGooglePlayGamesUpgrade(String clientId) {
        this.mClientId = clientId;
    }

    public String getOpenId() {
        return mOpenId;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "onActivityResult:" + requestCode + "," + resultCode);

        // Only the One Tap request code is acted on; results for RC_ACHIEVEMENT_UI are logged and
        // otherwise ignored.
        if (requestCode == RC_GOOGLE_SIGN_IN) {
            handleGoogleSignInResult(resultCode, intent);
        }
    }

    public void signInSilently() {
        Log.d(TAG, "signInSilently");

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "signInSilently");
        }

        // A cached success goes to the listener only; onSignInSucceeded is not called here, so
        // initAchievements does not run again.
        if (isSignedIn()) {
            // mSignInListener callback
            if (mSignInListener != null) {
                mSignInListener.onSignInSucceeded(mEmail, mId, mIdToken, mOpenId);
            }
            return;
        }

        mIsSignInSilently = true;
        mIsSignedIn = false;

        // The new attempt clears stored identity and invalidates callbacks still pending from an
        // earlier attempt before the Games check starts.
        beginNewSignInAttempt();
        signInSilentlyGames();
    }

    private void signInSilentlyGames() {
        Log.d(TAG, "signInSilentlyGames");

        // Captured before any asynchronous call so the listener can tell whether a newer or
        // finished attempt has replaced this one.
        final int signInAttemptId = mActiveSignInAttemptId;

        try {
            gamesSignInClient = PlayGames.getGamesSignInClient(mActivity);
            gamesSignInClient.isAuthenticated().addOnCompleteListener(task -> {
                if (!isCurrentAttempt(signInAttemptId)) {
                    return;
                }

                // A failed task and an unauthenticated result are treated alike: both fall back to
                // the interactive Games sign-in.
                boolean authenticated = task.isSuccessful() && task.getResult().isAuthenticated();
                if (authenticated) {
                    afterAuthSuccess();
                } else {
                    signInIntentGames();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "signInSilentlyGames.Failed:" + e.toString());
            onSignInFailed("signInSilentlyGames.Exception:" + e.getMessage());
        }
    }

    private void signInIntentGames() {
        Log.d(TAG, "signInIntentGames");

        final int signInAttemptId = mActiveSignInAttemptId;

        try {
            // Reuses the client created by signInSilentlyGames when there is one; signIn calls
            // this method first, so it may have to create the client itself.
            if (gamesSignInClient == null) {
                gamesSignInClient = PlayGames.getGamesSignInClient(mActivity);
            }

            gamesSignInClient.signIn().addOnCompleteListener(task -> {
                if (!isCurrentAttempt(signInAttemptId)) {
                    return;
                }

                boolean authenticated = task.isSuccessful() && task.getResult().isAuthenticated();
                if (authenticated) {
                    afterAuthSuccess();
                } else {
                    Log.e(TAG, "signInIntentGames Failed");
                    onSignInFailed("signInIntentGames.Failed");
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "signInIntentGames.Failed:" + e.toString());
            onSignInFailed("signInIntentGames.Exception:" + e.getMessage());
        }
    }

    private void afterAuthSuccess() {
        Log.d(TAG, "afterAuthSuccess");

        // Reads the active number instead of receiving one; both callers reach this only from
        // listeners that already passed isCurrentAttempt.
        final int signInAttemptId = mActiveSignInAttemptId;
        if (!isCurrentAttempt(signInAttemptId)) {
            return;
        }

        GamesSignInClient signInClient = PlayGames.getGamesSignInClient(mActivity);
        // Email, profile and OpenID scopes are requested together with the server auth code.
        List<AuthScope> authScopes = new ArrayList<>();
        authScopes.add(AuthScope.EMAIL);
        authScopes.add(AuthScope.PROFILE);
        authScopes.add(AuthScope.OPEN_ID);

        // Pending flags must be cleared before either task is issued, or done flags left from an
        // earlier attempt could satisfy maybeContinueAfterAuthStage too early.
        resetPendingSignInState();
        startAuthStageTimeout(signInAttemptId);

        // The auth-code and player requests run in parallel, and their listeners may complete in
        // either order.
        Task<AuthResponse> authTask = signInClient.requestServerSideAccess(mClientId, true, authScopes);

        Task<Player> playerTask = PlayGames.getPlayersClient(mActivity).getCurrentPlayer();

        authTask.addOnCompleteListener(task -> {
            if (!isCurrentAttempt(signInAttemptId)) {
                return;
            }

            mPendingAuthDone = true;
            // A missing result or an empty auth code counts as the failure AuthFailed, the same as
            // a failed task.
            if (!task.isSuccessful() || task.getResult() == null || TextUtils.isEmpty(task.getResult().getAuthCode())) {
                mPendingAuthCode = "";
                mPendingAuthError = "AuthFailed";
                Exception e = task.getException();
                Log.e(TAG, "afterAuthSuccess.authTask.Failed, exception:" + (e != null ? e.toString() : "null"));
            } else {
                mPendingAuthCode = task.getResult().getAuthCode();
                mPendingAuthError = "";
                Log.d(TAG, "afterAuthSuccess.authTask.Success");
            }

            // Whichever of the two listeners finishes second is the one that moves the attempt on.
            maybeContinueAfterAuthStage(signInAttemptId);
        });

        playerTask.addOnCompleteListener(task -> {
            if (!isCurrentAttempt(signInAttemptId)) {
                return;
            }

            mPendingPlayerDone = true;
            // An empty player ID is treated as the failure PlayerFailed. The display name is not
            // checked here, but an empty one later makes isSignedIn false.
            if (!task.isSuccessful() || task.getResult() == null || TextUtils.isEmpty(task.getResult().getPlayerId())) {
                mPendingPlayerId = "";
                mPendingDisplayName = "";
                mPendingPlayerError = "PlayerFailed";
                Exception e = task.getException();
                Log.e(TAG, "afterAuthSuccess.playerTask.Failed, exception:" + (e != null ? e.toString() : "null"));
            } else {
                Player player = task.getResult();
                mPendingPlayerId = player.getPlayerId();
                mPendingDisplayName = player.getDisplayName();
                mPendingPlayerError = "";
                Log.d(TAG, "afterAuthSuccess:" + mPendingPlayerId + "," + mPendingDisplayName);
            }

            maybeContinueAfterAuthStage(signInAttemptId);
        });
    }

    // Fetch OpenId (Google Account ID)
    private void fetchGoogleId(int signInAttemptId) {
        Log.d(TAG, "fetchGoogleId");
        if (!isCurrentAttempt(signInAttemptId)) {
            return;
        }
        // The OpenID timer starts here, after maybeContinueAfterAuthStage has already cancelled
        // the auth-stage timer, so only one stage timer is pending at a time.
        mIsFetchingGoogleId = true;
        startOpenIdStageTimeout(signInAttemptId);
        try {
            CredentialManager credentialManager = CredentialManager.create(mActivity);

            // setFilterByAuthorizedAccounts(false) lets the picker offer any Google account on the
            // device, not only accounts that have already authorized this client.
            GetGoogleIdOption signInWithGoogleOption = new GetGoogleIdOption.Builder()
                    .setServerClientId(mClientId)
                    .setFilterByAuthorizedAccounts(false)
                    .build();

            GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(signInWithGoogleOption)
                    .build();

            // The callback is delivered on the main executor; the CancellationSignal is created
            // inline and not stored, so nothing here cancels the request.
            credentialManager.getCredentialAsync(
                    mActivity,
                    request,
                    new CancellationSignal(),
                    ContextCompat.getMainExecutor(mActivity),
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse result) {
                            if (!isCurrentAttempt(signInAttemptId)) {
                                return;
                            }

                            try {
                                // The credential data is read as a Google ID token and its sub
                                // claim is extracted; an empty ID or a parsing exception falls
                                // back to One Tap instead of failing the attempt.
                                GoogleIdTokenCredential cred = GoogleIdTokenCredential.createFrom(result.getCredential().getData());
                                String idToken = cred.getIdToken();
                                String userId = getIdByIdToken(idToken);
                                Log.d(TAG, "fetchGoogleId.Success, GoogleId:" + userId);
                                if (!TextUtils.isEmpty(userId)) {
                                    mOpenId = userId;
                                    onFetchGoogleIdComplete();
                                } else {
                                    showGoogleOneTap(signInAttemptId);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "fetchGoogleId.Failed:" + e.toString());
                                showGoogleOneTap(signInAttemptId);
                            }
                        }

                        @Override
                        public void onError(GetCredentialException e) {
                            if (!isCurrentAttempt(signInAttemptId)) {
                                return;
                            }

                            Log.e(TAG, "fetchGoogleId.Error:" + e.getClass().getSimpleName() + ":" + e.getMessage());
                            // User cancellation ends the attempt as UserCancelled, a missing
                            // credential retries through One Tap, and every other credential error
                            // ends as EnvironmentError.
                            if (e instanceof GetCredentialCancellationException) {
                                Log.w(TAG, "fetchGoogleId.UserCancelled");
                                handleSignIn(false, "UserCancelled", null, null, null, null);
                            } else if (e instanceof NoCredentialException) {
                                Log.w(TAG, "fetchGoogleId.NoCredential, trying OneTap");
                                showGoogleOneTap(signInAttemptId);
                            } else {
                                Log.e(TAG, "fetchGoogleId.EnvironmentError");
                                handleSignIn(false, "EnvironmentError", null, null, null, null);
                            }
                        }
                    });
        } catch (Exception e) {
            // A synchronous exception while building or sending the request also falls back to One
            // Tap; the OpenID timer keeps running meanwhile.
            Log.e(TAG, "fetchGoogleId.Exception:" + e.toString());
            showGoogleOneTap(signInAttemptId);
        }
    }

    private void showGoogleOneTap(int signInAttemptId) {
        Log.d(TAG, "showGoogleOneTap");
        if (!isCurrentAttempt(signInAttemptId)) {
            return;
        }
        SignInClient signInClient = Identity.getSignInClient(mActivity);
        // One Tap requests a Google ID token for the same server client ID and, like the
        // Credential Manager path, does not restrict the choice to authorized accounts.
        BeginSignInRequest signInRequest = BeginSignInRequest.builder()
                .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                        .setSupported(true)
                        .setServerClientId(mClientId)
                        .setFilterByAuthorizedAccounts(false)
                        .build())
                .build();

        signInClient.beginSignIn(signInRequest)
                .addOnSuccessListener(result -> {
                    if (!isCurrentAttempt(signInAttemptId)) {
                        return;
                    }

                    Log.d(TAG, "showGoogleOneTap.beginSignIn success, launching intent");
                    try {
                        // The OpenID timer is cancelled before the account UI opens, so the time
                        // the user spends there is not limited. From here the attempt ends through
                        // onActivityResult, a launch failure, or a new attempt.
                        cancelOpenIdStageTimeout();
                        mActivity.startIntentSenderForResult(
                                result.getPendingIntent().getIntentSender(),
                                RC_GOOGLE_SIGN_IN, null, 0, 0, 0);
                    } catch (Exception e) {
                        Log.e(TAG, "showGoogleOneTap.startIntent.Exception:" + e.getMessage());
                        handleSignIn(false, "OneTapStartIntentFailed", null, null, null, null);
                    }
                })
                .addOnFailureListener(e -> {
                    if (!isCurrentAttempt(signInAttemptId)) {
                        return;
                    }

                    Log.e(TAG, "showGoogleOneTap.beginSignIn.Failed:" + e.getClass().getSimpleName() + ":" + e.getMessage());
                    handleSignIn(false, "OneTapBeginSignInFailed", null, null, null, null);
                });
    }

    private void handleGoogleSignInResult(int responseCode, Intent data) {
        Log.d(TAG, "handleGoogleSignInResult responseCode:" + responseCode + ", isFetching:" + mIsFetchingGoogleId);
        // Gated on mIsFetchingGoogleId rather than an attempt number, so a result that arrives
        // after handleSignIn or beginNewSignInAttempt cleared the flag is ignored.
        if (!mIsFetchingGoogleId) {
            return;
        }

        // Any result code other than RESULT_OK, such as a dismissed dialog, ends the attempt as
        // UserCancelled.
        if (responseCode != Activity.RESULT_OK) {
            Log.w(TAG, "handleGoogleSignInResult.NotOK, code:" + responseCode);
            handleSignIn(false, "UserCancelled", null, null, null, null);
            return;
        }

        try {
            SignInClient signInClient = Identity.getSignInClient(mActivity);
            SignInCredential credential = signInClient.getSignInCredentialFromIntent(data);
            String idToken = credential.getGoogleIdToken();
            if (idToken != null) {
                String userId = getIdByIdToken(idToken);
                Log.d(TAG, "handleGoogleSignInResult.Success, GoogleId:" + userId);
                if (!TextUtils.isEmpty(userId)) {
                    mOpenId = userId;
                    onFetchGoogleIdComplete();
                    return;
                }
            } else {
                Log.e(TAG, "handleGoogleSignInResult.IdTokenNull");
            }
        } catch (Exception e) {
            Log.e(TAG, "handleGoogleSignInResult.Error:" + e);
        }

        // Reached when the token is null, yields no sub claim, or throws; each of these cases ends
        // as OpenIdInvalid.
        handleSignIn(false, "OpenIdInvalid", null, null, null, null);
    }

    private void onFetchGoogleIdComplete() {
        mIsFetchingGoogleId = false;
        cancelOpenIdStageTimeout();
        // Both callers set a non-empty mOpenId before calling; the check keeps a blank ID from
        // being reported as success.
        if (TextUtils.isEmpty(mOpenId)) {
            handleSignIn(false, "OpenIdEmpty", null, null, null, null);
            return;
        }
        // The pending display name, player ID and auth code fill the email, id and idToken slots
        // of handleSignIn.
        handleSignIn(true, "", mPendingDisplayName, mPendingPlayerId, mPendingAuthCode, mOpenId);
    }

    private String getIdByIdToken(String idToken) {
        if (idToken == null) {
            return null;
        }
        // A JWT has three dot-separated parts, and only the middle one, the payload, is decoded.
        // Example: the token "h.p.s" gives the payload "p", while a token with two or four parts
        // returns null.
        String[] parts = idToken.split("\\.");
        if (parts.length == 3) {
            String payload = parts[1];
            try {
                // The URL-safe decoder matches the base64url alphabet of JWT segments. The bytes
                // are read with the platform default charset, and a missing sub claim makes
                // getString throw, which returns null.
                byte[] decodedBytes = Base64.getUrlDecoder().decode(payload);
                String decodedString = new String(decodedBytes);
                JSONObject jsonObject = new JSONObject(decodedString);
                String userId = jsonObject.getString("sub");
                Log.d(TAG, "getIdByIdToken.UserID:" + userId);
                return userId;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    // Launch the login interface
    public void signIn() {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "signIn");
        }

        // A cached success is reused only when the last call was not silent; after signInSilently,
        // signIn starts a new attempt so that the interactive path runs.
        if (isSignedIn() && !mIsSignInSilently) {
            onSignInSucceeded();
            return;
        }

        mIsSignInSilently = false;
        mIsSignedIn = false;
        beginNewSignInAttempt();
        // Skips the isAuthenticated check and goes straight to the interactive Games sign-in.
        signInIntentGames();
    }

    public void signOut() {
        if (!isSignedIn()) {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "signOut, isSignedIn: " + isSignedIn()); // false
            }
        }
    }

    private void checkIfAutomaticallySignedIn() {
        gamesSignInClient.isAuthenticated().addOnCompleteListener(isAuthenticatedTask -> {
            if (isAuthenticatedTask.isSuccessful()) {
                isAuthenticatedTask.getResult().isAuthenticated();
            }
        });
    }

    public boolean isSignedIn() {
        // All four stored values must be non-empty. Any empty one, such as a blank display name,
        // makes this false even after a success was reported.
        return !TextUtils.isEmpty(mEmail) && !TextUtils.isEmpty(mId) && !TextUtils.isEmpty(mIdToken) && !TextUtils.isEmpty(mOpenId);
    }

    private void handleSignIn(boolean isSignedIn, String errorMsg, String email, String id, String idToken, String googleId) {
        // Every outcome first stops both timers and sets the active attempt to zero, so
        // isCurrentAttempt drops any callback still pending for this attempt.
        cancelAuthStageTimeout();
        cancelOpenIdStageTimeout();
        mIsFetchingGoogleId = false;
        mActiveSignInAttemptId = 0;

        if (isSignedIn) {
            // Null arguments are stored as empty strings, which isSignedIn then treats as not
            // signed in.
            mEmail = email != null ? email : "";
            mId = id != null ? id : "";
            mIdToken = idToken != null ? idToken : "";
            mOpenId = googleId != null ? googleId : "";

            Log.d(TAG, "handleSignIn, email: " + mEmail + ", id: " + mId + ", idToken: " + (TextUtils.isEmpty(mIdToken) ? "" : "<redacted>") + ", googleId: " + mOpenId);

            onSignInSucceeded();
        } else {
            mEmail = "";
            mId = "";
            mIdToken = "";
            mOpenId = "";

            if (Utile.isDebug()) {
                Utile.LogError(TAG, "handleSignIn, Throwable: ");
            }

            onSignInFailed(errorMsg);
        }

        // Cleared only after the pending values were copied into the stored fields and the
        // listener was called, because on success they arrive here as the arguments.
        resetPendingSignInState();
    }

    private void onSignInSucceeded() {
        mIsSignedIn = true;
        // initAchievements runs on every success, so achievement calls work only after a sign-in
        // has succeeded or after initAchievements was called directly.
        initAchievements();
        // mSignInListener callback
        if (mSignInListener != null) {
            mSignInListener.onSignInSucceeded(mEmail, mId, mIdToken, mOpenId);
        }
    }

    private void onSignInFailed(String errorMsg) {
        // A null message is replaced with a fixed text, so the listener never receives null.
        if (errorMsg == null) {
            errorMsg = "Unkhown Error";
        }

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onSignInFailed, errorMsg: " + errorMsg);
        }

        mIsSignedIn = false;

        // mSignInListener callback
        if (mSignInListener != null) {
            mSignInListener.onSignInFailed(errorMsg);
        }
    }

    private int beginNewSignInAttempt() {
        cancelAuthStageTimeout();
        cancelOpenIdStageTimeout();
        // The pre-increment numbers attempts 1, 2, 3 and so on, starting above zero. Example: with
        // attempt 3 still running, a new call makes the active number 4, and every listener
        // holding 3 returns early.
        mActiveSignInAttemptId = ++mLastSignInAttemptId;
        mIsFetchingGoogleId = false;
        mEmail = "";
        mId = "";
        mIdToken = "";
        mOpenId = "";
        resetPendingSignInState();
        return mActiveSignInAttemptId;
    }

    private boolean isCurrentAttempt(int signInAttemptId) {
        // Zero is rejected even when it equals the active number, so once handleSignIn sets zero,
        // no callback passes.
        return signInAttemptId != 0 && signInAttemptId == mActiveSignInAttemptId;
    }

    private void resetPendingSignInState() {
        mPendingDisplayName = "";
        mPendingPlayerId = "";
        mPendingAuthCode = "";
        mPendingAuthDone = false;
        mPendingPlayerDone = false;
        mPendingAuthError = "";
        mPendingPlayerError = "";
    }

    private void maybeContinueAfterAuthStage(int signInAttemptId) {
        if (!isCurrentAttempt(signInAttemptId)) {
            return;
        }
        // Waits until both the auth-code listener and the player listener have reported.
        if (!mPendingAuthDone || !mPendingPlayerDone) {
            return;
        }

        cancelAuthStageTimeout();

        // When both requests failed, the auth error is reported ahead of the player error.
        if (!TextUtils.isEmpty(mPendingAuthError)) {
            handleSignIn(false, mPendingAuthError, null, null, null, null);
            return;
        }
        if (!TextUtils.isEmpty(mPendingPlayerError)) {
            handleSignIn(false, mPendingPlayerError, null, null, null, null);
            return;
        }

        fetchGoogleId(signInAttemptId);
    }

    private void startAuthStageTimeout(int signInAttemptId) {
        cancelAuthStageTimeout();
        // The reason names the request that had not finished. Both pending gives
        // AuthAndPlayerTimeout, auth done with the player pending gives PlayerTimeout, and the
        // player done with auth pending gives AuthCodeTimeout.
        mAuthStageTimeoutRunnable = () -> {
            if (!isCurrentAttempt(signInAttemptId)) {
                return;
            }
            String timeoutError;
            if (!mPendingAuthDone && !mPendingPlayerDone) {
                timeoutError = "AuthAndPlayerTimeout";
            } else if (!mPendingAuthDone) {
                timeoutError = "AuthCodeTimeout";
            } else if (!mPendingPlayerDone) {
                timeoutError = "PlayerTimeout";
            } else {
                timeoutError = "AuthStageTimeout";
            }
            Log.e(TAG, "Auth stage timeout, authDone:" + mPendingAuthDone + ", playerDone:" + mPendingPlayerDone + ", reason:" + timeoutError);
            handleSignIn(false, timeoutError, null, null, null, null);
        };
        mMainHandler.postDelayed(mAuthStageTimeoutRunnable, AUTH_STAGE_TIMEOUT_MS);
    }

    private void cancelAuthStageTimeout() {
        // Removing the posted runnable and clearing the field lets this be called any number of
        // times, including when no timer is set.
        if (mAuthStageTimeoutRunnable != null) {
            mMainHandler.removeCallbacks(mAuthStageTimeoutRunnable);
            mAuthStageTimeoutRunnable = null;
        }
    }

    private void startOpenIdStageTimeout(int signInAttemptId) {
        cancelOpenIdStageTimeout();
        // Fires only if neither a credential outcome nor the One Tap launch cancelled it within 15
        // seconds.
        mOpenIdStageTimeoutRunnable = () -> {
            if (!isCurrentAttempt(signInAttemptId)) {
                return;
            }
            Log.e(TAG, "OpenId stage timeout");
            handleSignIn(false, "OpenIdTimeout", null, null, null, null);
        };
        mMainHandler.postDelayed(mOpenIdStageTimeoutRunnable, OPEN_ID_STAGE_TIMEOUT_MS);
    }

    private void cancelOpenIdStageTimeout() {
        if (mOpenIdStageTimeoutRunnable != null) {
            mMainHandler.removeCallbacks(mOpenIdStageTimeoutRunnable);
            mOpenIdStageTimeoutRunnable = null;
        }
    }

    public void initAchievements() {
        // The client is bound to mActivity; every achievement method below returns early while it
        // is still null.
        mAchievementsClient = PlayGames.getAchievementsClient(mActivity);
        Log.d(TAG, "initAchievements");
    }

    public void unlockAchievement(String achievementId) {
        if (mAchievementsClient == null) {
            Log.e(TAG, "AchievementsClient not initialized");
            return;
        }

        Log.d(TAG, "unlockAchievement:" + achievementId);
        // unlock, increment and setSteps are fire-and-forget: no result or error is observed here.
        mAchievementsClient.unlock(achievementId);
    }

    public void incrementAchievement(String achievementId, int steps) {
        if (mAchievementsClient == null) {
            Log.e(TAG, "AchievementsClient not initialized");
            return;
        }

        Log.d(TAG, "incrementAchievement.Immediate:" + achievementId + "," + steps);
        mAchievementsClient.increment(achievementId, steps);
    }

    public void incrementAchievementImmediate(String achievementId, int steps) {
        if (mAchievementsClient == null) {
            Log.e(TAG, "AchievementsClient not initialized");
            return;
        }

        Log.d(TAG, "incrementAchievementImmediate:" + achievementId + "," + steps);
        // Only this variant observes the outcome: the result is logged on success and the error on
        // failure, and the caller receives nothing back.
        mAchievementsClient.incrementImmediate(achievementId, steps)
                .addOnSuccessListener(result -> Log.d(TAG, "incrementAchievementImmediate.Success:" + result))
                .addOnFailureListener(error -> Log.e(TAG, "incrementAchievementImmediate.Fail:" + error));
    }

    public void setAchievementSteps(String achievementId, int steps) {
        if (mAchievementsClient == null) {
            Log.e(TAG, "AchievementsClient not initialized");
            return;
        }

        Log.d(TAG, "setAchievementSteps:" + achievementId + "," + steps);
        mAchievementsClient.setSteps(achievementId, steps);
    }

    public void showAchievements() {
        if (mAchievementsClient == null) {
            Log.e(TAG, "AchievementsClient not initialized");
            return;
        }

        // The achievements screen is launched with RC_ACHIEVEMENT_UI once its intent is ready; a
        // failure to get the intent is only logged.
        mAchievementsClient.getAchievementsIntent()
                .addOnSuccessListener(intent -> mActivity.startActivityForResult(intent, RC_ACHIEVEMENT_UI))
                .addOnFailureListener(error -> Log.e(TAG, "showAchievements failed: " + error));
    }
}
