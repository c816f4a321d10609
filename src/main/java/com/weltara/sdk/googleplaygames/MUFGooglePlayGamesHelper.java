/*
 * Gets a Google ID token for a server client id and reports the email, the token's sub and the
 * token to one listener. signIn and signInSilently set the mode flag and then share
 * signInSilentlyCredential. Both the Credential Manager path and the One Tap path end in
 * handleSignIn, which caches the values and calls onSignInSucceeded or onSignInFailed. The One Tap
 * result reaches this class only if the instance is registered to get onActivityResult calls. The
 * activity is captured once, at construction.
 */
package com.weltara.sdk.googleplaygames;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.weltara.sdk.Utile;
import com.weltara.sdk.activityEvents.IOnActivityResult;
import com.unity3d.player.UnityPlayer;

import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in through Credential Manager first and falls back to One Tap. The One Tap result comes
 * back through onActivityResult under RC_SIGN_IN. Signed-in state comes from mId and mIdToken, not
 * from mIsSignedIn. A silent sign-in never falls back to One Tap.
 */
public class MUFGooglePlayGamesHelper implements IOnActivityResult
{
    private static final String TAG = "MUFGooglePlayGamesHelper";
    /**
     * Passed to startIntentSenderForResult and matched in onActivityResult. Results with any other
     * request code are ignored.
     */
    private static final int RC_SIGN_IN = 9006;

    private String mClientId = "";
    private SignInListener mSignInListener = null;
    /**
     * Drives the filter and auto-select options and the fallback choice. It stays set after an
     * attempt ends, and signIn's shortcut reads it.
     */
    private boolean mIsSignInSilently = false;
    private boolean mIsSignedIn = false;

    /**
     * Cached after a success and empty until then. handleSignIn turns nulls into "", so these
     * fields never hold null.
     */
    private String mEmail = "";
    private String mId = "";
    private String mIdToken = "";

    private Activity mActivity;

    public interface SignInListener
    {
        /**
         * id is the sub claim read from the token payload, and idToken is the raw token.
         */
        void onSignInSucceeded(String email, String id, String idToken);

        void onSignInFailed(String errorMsg);
    }

    public MUFGooglePlayGamesHelper(final String clientId)
    {
        // Used for every later call, even if Unity's current activity changes afterwards.
        mActivity = UnityPlayer.currentActivity;
        mClientId = clientId;
    }

    public void setSignInListener(SignInListener listener)
    {
        mSignInListener = listener;
    }

    /**
     * When a non-empty id and token are cached, the cached values are reported at once without any
     * request. Otherwise a silent attempt starts.
     */
    public void signInSilently()
    {
        if (Utile.isDebug())
        {
            Utile.LogDebug("MUFGooglePlayGamesHelper", "signInSilently");
        }

        if (isSignedIn())
        {
            if (mSignInListener != null)
            {
                mSignInListener.onSignInSucceeded(mEmail, mId, mIdToken);
            }
            return;
        }

        // Must be set before signInSilentlyCredential, because the option builder and
        // showGoogleOneTap read it.
        mIsSignInSilently = true;
        mIsSignedIn = false;

        signInSilentlyCredential();
    }

    private void signInSilentlyCredential()
    {
        try
        {
            CredentialManager credentialManager = CredentialManager.create(mActivity);

            // With authorized-account filtering off, all accounts on the device are offered, not
            // only ones that used this client before. A silent sign-in keeps the filter on and
            // picks such an account without asking.
            GetGoogleIdOption getGoogleIdOption = new GetGoogleIdOption.Builder()
                                                      .setServerClientId(mClientId)
                                                      .setFilterByAuthorizedAccounts(mIsSignInSilently)
                                                      .setAutoSelectEnabled(mIsSignInSilently)
                                                      .build();

            GetCredentialRequest getCredentialRequest = new GetCredentialRequest.Builder().addCredentialOption(getGoogleIdOption).build();

            // Callbacks run on the activity's main executor. Every failure on this path falls back
            // to One Tap: a thrown exception, onError, or an empty token or sub. So the listener
            // only hears a failure from the One Tap path, which a silent sign-in does not show.
            credentialManager.getCredentialAsync(mActivity, getCredentialRequest, new CancellationSignal(), ContextCompat.getMainExecutor(mActivity), new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                @Override
                public void onResult(GetCredentialResponse result)
                {
                    try
                    {
                        // A parse failure throws and is caught below, which leads to the fallback.
                        GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(result.getCredential().getData());

                        String idToken = googleIdTokenCredential.getIdToken();

                        // 从 JWT 中直接解析 sub
                        String id = getIdByIdToken(idToken);

                        // On this credential getId is the account's email address, which is cached
                        // as mEmail.
                        String email = googleIdTokenCredential.getId();
                        Log.e(TAG, "Id:" + id + ",Name:" + googleIdTokenCredential.getGivenName());

                        // 验证：如果解析出的 id 或 token 为空，视为失败并走兜底
                        if(TextUtils.isEmpty(idToken) || TextUtils.isEmpty(id))
                        {
                            showGoogleOneTap();
                        }
                        else
                        {
                            // Success passes an empty error message, which handleSignIn ignores.
                            handleSignIn(true, "", email, id, idToken);
                        }
                    }
                    catch (Exception ex)
                    {
                        Log.e(TAG, "Google.getCredentialAsyncException:" + ex.toString());
                        showGoogleOneTap();
                    }
                }

                @Override
                public void onError(GetCredentialException e)
                {
                    Log.e(TAG, "Google.getCredentialAsyncFailed.onError:" + e.toString());
                    showGoogleOneTap();
                }
            });
        }
        catch(Exception ex)
        {
            Log.e(TAG, "signInSilentlyCredential.Failed:" + ex.toString());
            // Exceptions thrown while building or starting the request also lead to the fallback.
            showGoogleOneTap();
        }
    }

    private void showGoogleOneTap()
    {
        // In silent mode the attempt ends here with "sign_in_required", sent through
        // onSignInFailed, which checks the listener for null.
        if (mIsSignInSilently)
        {
            onSignInFailed("sign_in_required");
            return;
        }

        // Requests a One Tap sign-in over all accounts. When it succeeds, the returned intent is
        // started under RC_SIGN_IN, and the result comes back through onActivityResult.
        Identity.getSignInClient(mActivity)
            .beginSignIn(BeginSignInRequest.builder()
                    .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                            .setSupported(true)
                            .setServerClientId(mClientId)
                            .setFilterByAuthorizedAccounts(false)//显示所有账号
                            .build()).build())
            .addOnSuccessListener(result -> {
                try {
                    @SuppressLint("NewApi") PendingIntent pendingIntent = result.getPendingIntent();
                    mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);
                } catch (Exception e) {
                    // Both One Tap failures call the listener directly rather than through
                    // onSignInFailed, so the prefixed message arrives unchanged and the debug log
                    // is skipped.
                    mSignInListener.onSignInFailed("OneTapException:" + e.getMessage());
                }
            })
            .addOnFailureListener(e -> mSignInListener.onSignInFailed("OneTapFailed:" + e.getMessage()));
    }

    /**
     * Splits the JWT into header, payload and signature and reads sub from the decoded payload;
     * for example "h.p.s" decodes only "p". It returns null unless there are exactly three parts
     * and the JSON has sub. Invalid Base64 throws IllegalArgumentException, which is not caught
     * here; both callers run this inside try blocks that catch Exception.
     */
    private String getIdByIdToken(String token)
    {
        // 不验签，仅拆解 payload 提取 sub
        String[] parts = token.split("\\.");
        if (parts.length == 3)
        {
            String payload = new String(Base64.getUrlDecoder().decode(parts[1]));
            try
            {
                JSONObject json = new JSONObject(payload);
                // getString throws JSONException when sub is missing, and the method then returns
                // null.
                String sub = json.getString("sub"); // userID
                Log.d(TAG, "UserID: " + sub);
                return sub;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * The shortcut applies only when the cached values came from a non-silent attempt. For
     * example, after signInSilently succeeds, signIn clears the flag and asks Credential Manager
     * again, this time with no account filter.
     */
    public void signIn()
    {
        if (Utile.isDebug())
        {
            Utile.LogDebug("MUFGooglePlayGamesHelper", "signIn");
        }

        if (isSignedIn() && !mIsSignInSilently)
        {
            onSignInSucceeded();
            return;
        }

        mIsSignInSilently = false;
        mIsSignedIn = false;

        signInSilentlyCredential();
    }

    public void signOut()
    {
        if (!isSignedIn())
        {
            if (Utile.isDebug())
            {
                Utile.LogDebug("MUFGooglePlayGamesHelper", "signOut, isSignedIn: false");
            }
            return;
        }
    }

    public boolean isSignedIn()
    {
        // Both fields must be non-empty. A success whose token has no sub caches id as "", so this
        // stays false and the next signInSilently tries again.
        return !TextUtils.isEmpty(mId) && !TextUtils.isEmpty(mIdToken);
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data)
    {
        if (Utile.isDebug())
        {
            Utile.LogDebug("MUFGooglePlayGamesHelper", "onActivityResult, requestCode: " + requestCode + ", responseCode: " + responseCode + ", data: " + data);
        }

        if (requestCode == RC_SIGN_IN)
        {
            // Any code other than RESULT_OK, cancel included, is reported straight to the listener
            // as "user_cancel".
            if(responseCode != Activity.RESULT_OK)
            {
                String errorMsg = "user_cancel";
                mSignInListener.onSignInFailed(errorMsg);
                return;
            }

            try
            {
                // When the intent holds no valid credential this throws, and the exception text is
                // reported with the "ActivityCallbackError:" prefix.
                final SignInCredential signInCredentialFromIntent = Identity.getSignInClient(mActivity).getSignInCredentialFromIntent(data);
                String idToken = signInCredentialFromIntent.getGoogleIdToken();
                if (idToken != null)
                {
                    // 从 JWT 中直接解析 sub
                    String id = getIdByIdToken(idToken);

                    String email = signInCredentialFromIntent.getId();
                    Log.e(TAG, "Id:" + id + ",Name:" + signInCredentialFromIntent.getDisplayName());

                    // Unlike the Credential Manager path, a null sub does not lead to a fallback
                    // here: it is cached as "", success is still reported and isSignedIn stays
                    // false.
                    handleSignIn(true, "", email, id, idToken);
                }
                else
                {
                    String errorMsg = "id_token_null";
                    handleSignIn(false, errorMsg, null, null, null);
                }
            }
            catch (Exception ex)
            {
                String errorMsg = "ActivityCallbackError:" + ex;
                handleSignIn(false, errorMsg, null, null, null);
            }
        }
    }

    /**
     * On success, nulls become "" before they are cached. On failure, the passed values are
     * ignored and the cache stays as it was.
     */
    private void handleSignIn(boolean success, String errorMsg, String email, String id, String idToken)
    {
        if (success)
        {
            if (email == null)
            {
                email = "";
            }

            if (id == null)
            {
                id = "";
            }

            if (idToken == null)
            {
                idToken = "";
            }

            mEmail = email;
            mId = id;
            mIdToken = idToken;

            if (Utile.isDebug())
            {
                Utile.LogDebug("MUFGooglePlayGamesHelper", "handleSignIn, email: " + email + ", id: " + id);
            }

            onSignInSucceeded();
        }
        else
        {
            if (Utile.isDebug())
            {
                Utile.LogError("MUFGooglePlayGamesHelper", "handleSignIn, Throwable: ");
            }

            onSignInFailed(errorMsg);
        }
    }

    private void onSignInSucceeded()
    {
        // Set before the listener runs, so a listener that calls back into this object sees the
        // new state.
        mIsSignedIn = true;

        if (mSignInListener != null)
        {
            mSignInListener.onSignInSucceeded(mEmail, mId, mIdToken);
        }
    }

    private void onSignInFailed(String errorMsg)
    {
        // Replaced so that the listener always gets a non-null message.
        if (errorMsg == null)
        {
            errorMsg = "Unkhown Error";
        }

        if (Utile.isDebug())
        {
            Utile.LogDebug("MUFGooglePlayGamesHelper", "onSignInFailed, errorMsg: " + errorMsg);
        }

        mIsSignedIn = false;

        if (mSignInListener != null)
        {
            mSignInListener.onSignInFailed(errorMsg);
        }
    }

}
