/*
 * Signs a user in with a Google account and reads Play age signals for an Activity-hosted app,
 * reporting results through two listener interfaces. Sign-in first asks Credential Manager for a
 * Google ID token. If that errors, throws, or gives a token whose "sub" claim can't be read, it
 * falls back to One Tap, whose result comes back through onActivityResult under RC_SIGN_IN, so the
 * host must forward activity results here. Both paths store the email, user id and token and
 * create a GoogleSignInClient, which together with mIsSignedIn is the signed-in state that signIn,
 * signOut and isSignedIn read. Age signals are packed into a JSON string with null for missing
 * fields, and failures into JSON with errorCode, errorMsg and exception.
 */
package com.weltara.sdk.googleplay;

import android.app.Activity;
import android.content.Context;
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
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.weltara.sdk.Utile;
import com.weltara.sdk.activityEvents.IOnActivityResult;

import java.util.Base64;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialGooglePlayRealHelper implements IOnActivityResult
{
	private static final String TAG = "SocialGooglePlayRealHelper";
	/**
	 * Request code for the One Tap intent; onActivityResult acts only on results carrying this
	 * code.
	 */
	private static final int RC_SIGN_IN = 9005;

	private Activity mActivity = null;
	private String mClientId = "";


	private SignInListener mSignInListener = null;
	private AgeSignalsListener mAgeSignalsListener = null;


	private boolean mIsSignedIn = false;
	private GoogleSignInClient mGoogleSignInClient = null;
	private String mEmail = "";
	private String mId = "";
	private String mIdToken = "";

	public SocialGooglePlayRealHelper(Context context, String clientId)
	{
		// The context is cast to Activity, so a non-Activity context throws ClassCastException
		// here; the Activity is needed to show Credential Manager UI and to launch the One Tap
		// intent for a result.
		mActivity = (Activity)context;
		mClientId = clientId;
	}

	public void setSignInListener(SignInListener listener)
	{
		mSignInListener = listener;
	}

	public void setAgeSignalsListener(AgeSignalsListener listener)
	{
		mAgeSignalsListener = listener;
	}

	// 登录
	public void signIn()
	{
		// When already signed in, the cached email, id and token are replayed to the listener
		// without prompting again.
		if(isSignedIn())
		{
			onSignInSucceeded();
			return;
		}
		// Cleared before a new attempt so that isSignedIn stays false until one of the paths
		// stores fresh credentials.
		mIsSignedIn = false;

		credentialSignIn();

	}

	/**
	 * Every failure route ends in showGoogleOneTap: an exception while building the request,
	 * onError, or an unreadable token. Only a token with a readable sub claim reports success
	 * directly.
	 */
	public void credentialSignIn()
	{
		try
		{
			CredentialManager credentialManager = CredentialManager.create(mActivity);

			// 获取指定clientId的帐号
			GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
					.setServerClientId(mClientId)
					.setFilterByAuthorizedAccounts(false)// true：已经授权用户   false: 所有用户
					.build();

			GetCredentialRequest request = new GetCredentialRequest.Builder()
					.addCredentialOption(googleIdOption)
					.build();

			// Callbacks run on the main thread through the Activity's main executor, so listener
			// calls from this path also happen there.
			credentialManager.getCredentialAsync(
					mActivity,
					request,
					new CancellationSignal(),
					ContextCompat.getMainExecutor(mActivity),
					new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
						@Override
						public void onResult(GetCredentialResponse result) {
							// 获取到Credential
							try {
								// createFrom throws if the credential data is not a Google ID
								// token, which lands in the catch below and falls back to One Tap.
								GoogleIdTokenCredential credential = GoogleIdTokenCredential.createFrom(result.getCredential().getData());

								String idToken = credential.getIdToken();
								String idByIdToken = getIdByIdToken(idToken);//解析id_token获取用户id有风险，做了兜底策略。

								String email = credential.getId();
								Log.e(TAG, "Id:" + idByIdToken + ",Name:" + credential.getGivenName());
								// An empty token and a token whose sub claim can't be parsed both
								// count as failure; for example, a token with only two
								// dot-separated parts gives a null id and triggers One Tap.
								if(TextUtils.isEmpty(idToken) || TextUtils.isEmpty(idByIdToken))
								{
									// 登陆失败，改用oneTap登陆。
									showGoogleOneTap();
								}else{
									mEmail = email;
									mId = idByIdToken;
									mIdToken = idToken;
									// isSignedIn needs this client to be non-null, so it is
									// created on each successful sign-in together with setting
									// mIsSignedIn.
									mGoogleSignInClient = GoogleSignIn.getClient(mActivity, GoogleSignInOptions.DEFAULT_SIGN_IN);
									mIsSignedIn = true;

									if(mSignInListener != null)
									{
										mSignInListener.onSignInSucceeded(email, idByIdToken, idToken);
									}
								}
							} catch (Exception e) {
								Log.e(TAG, "Google.getCredentialAsyncFailed:" + e.toString());
								// 登陆失败，改用oneTap登陆。
								showGoogleOneTap();
							}
						}

						@Override
						public void onError(GetCredentialException e)
						{
							// 失败，同上，改用oneTap登陆。
							showGoogleOneTap();
						}
					}
			);
		} catch (Exception e)
		{
			Log.e(TAG, "credentialSignIn.Failed:" + e.toString());
			// 失败，改用oneTap登陆。
			showGoogleOneTap();
		}
	}

	/**
	 * Requests One Tap for the same server client id and, on success, launches its pending intent.
	 * The outcome arrives later in onActivityResult, while launch or request errors go straight to
	 * the listener with a prefixed message.
	 */
	private void showGoogleOneTap()
	{
		// gms oneTap 登陆方式
		BeginSignInRequest signInRequest = BeginSignInRequest.builder()
				.setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
						.setSupported(true)
						.setServerClientId(mClientId)
						.setFilterByAuthorizedAccounts(false)
						.build())
				.build();


		Identity.getSignInClient(mActivity).beginSignIn(signInRequest).
				addOnSuccessListener((BeginSignInResult result) ->{
					try{
						mActivity.startIntentSenderForResult(result.getPendingIntent().getIntentSender(),
								RC_SIGN_IN, null, 0,0,0);
					}catch (Exception e){
						if(mSignInListener != null)
						{
							mSignInListener.onSignInFailed("OneTapException:" + e.getMessage());
						}
					}

				}).addOnFailureListener(e -> {
					if(mSignInListener != null)
					{
						mSignInListener.onSignInFailed("OneTapFailed:" + e.getMessage());
					}
		});
	}

	/**
	 * A Throwable thrown while creating the manager or request is routed to the same failure
	 * handler, so a synchronous failure reaches the listener the same way an asynchronous one
	 * does.
	 */
	public void queryAgeSignals()
	{
		try
		{
			// Creates the AgeSignalsManager instance and checks the user's age signals.
			AgeSignalsManagerFactory.create(mActivity.getApplicationContext())
					.checkAgeSignals(AgeSignalsRequest.builder().build())
					.addOnSuccessListener(this::handleAgeSignalsSuccess)
					.addOnFailureListener(this::handleAgeSignalsFailure);
		} catch (Throwable e)
		{
			handleAgeSignalsFailure(e);
		}
	}

	/**
	 * Nothing is built when no listener is set. Missing fields become JSON null; for example,
	 * status 1 with ageLower 13 and no upper bound gives
	 * "userStatus":1,"userStatusName":"SUPERVISED","ageLower":13,"ageUpper":null.
	 */
	private void handleAgeSignalsSuccess(final AgeSignalsResult result)
	{
		Log.d(TAG, "handleAgeSignalsSuccess");

		if(mAgeSignalsListener == null)
		{
			return;
		}

		try
		{
			JSONObject data = new JSONObject();

			// Integer?: The user's status for declared age range.
			putIntegerOrNull(data, "userStatus", result.userStatus());
			data.put("userStatusName", getAgeSignalsStatusName(result.userStatus()));

			// Integer?: The lower bound of the user's age range.
			putIntegerOrNull(data, "ageLower", result.ageLower());

			// Integer?: The upper bound of the user's age range.
			putIntegerOrNull(data, "ageUpper", result.ageUpper());

			// String?: The install ID.
			putStringOrNull(data, "installId", result.installId());

			// Date?: The most recent approval date.
			putDateOrNull(data, "mostRecentApprovalDate", result.mostRecentApprovalDate());

			Log.d(TAG, "handleAgeSignalsSuccess:" + data);

			mAgeSignalsListener.onAgeSignalsSucceeded(data.toString());
		} catch (JSONException e)
		{
			// A JSON error while building the success payload is reported through the failure
			// callback instead.
			handleAgeSignalsFailure(e);
		}
	}

	/**
	 * Only AgeSignalsException carries an errorCode; any other throwable reports errorCode as JSON
	 * null.
	 */
	private void handleAgeSignalsFailure(final Throwable throwable)
	{
		if(mAgeSignalsListener == null)
		{
			return;
		}

		try
		{
			Log.d(TAG, "handleAgeSignalsFailure:" + throwable.toString());

			JSONObject result = new JSONObject();

			if(throwable instanceof AgeSignalsException)
			{
				result.put("errorCode", ((AgeSignalsException)throwable).getErrorCode());
			} else
			{
				result.put("errorCode", JSONObject.NULL);
			}
			// String.valueOf turns a null message into the text "null" rather than an empty
			// string.
			result.put("errorMsg", throwable != null ? String.valueOf(throwable.getMessage()) : "");
			result.put("exception", throwable != null ? throwable.getClass().getSimpleName() : "");

			mAgeSignalsListener.onAgeSignalsFailed(result.toString());
		} catch (JSONException e)
		{
			// The fallback is a hand-written literal because building a JSONObject has just
			// failed.
			mAgeSignalsListener.onAgeSignalsFailed("{\"errorCode\":null,\"errorMsg\":\"json_error\"}");
		}
	}

	private void putIntegerOrNull(JSONObject data, String key, Integer value) throws JSONException
	{
		if(value == null)
		{
			data.put(key, JSONObject.NULL);
		} else
		{
			data.put(key, value);
		}
	}

	private void putStringOrNull(JSONObject data, String key, String value) throws JSONException
	{
		// Empty strings are stored as JSON null as well, not only null ones.
		if(TextUtils.isEmpty(value))
		{
			data.put(key, JSONObject.NULL);
		} else
		{
			data.put(key, value);
		}
	}

	private void putDateOrNull(JSONObject data, String key, Date value) throws JSONException
	{
		if(value == null)
		{
			data.put(key, JSONObject.NULL);
		} else
		{
			// Dates are written as milliseconds since the epoch, so receivers get a number, not a
			// formatted date.
			data.put(key, value.getTime());
		}
	}

	/**
	 * Maps the numeric status to a name. Null gives "" and any code outside 0 to 5 gives
	 * "UNKNOWN_STATUS"; for example, 2 gives "SUPERVISED_APPROVAL_PENDING".
	 */
	private String getAgeSignalsStatusName(Integer status)
	{
		if(status == null)
		{
			return "";
		}

		if(status == 0)
		{
			return "VERIFIED";
		} else if(status == 1)
		{
			return "SUPERVISED";
		} else if(status == 2)
		{
			return "SUPERVISED_APPROVAL_PENDING";
		} else if(status == 3)
		{
			return "SUPERVISED_APPROVAL_DENIED";
		} else if(status == 4)
		{
			return "UNKNOWN";
		} else if(status == 5)
		{
			return "DECLARED";
		} else
		{
			return "UNKNOWN_STATUS";
		}
	}

	// Reads the "sub" claim from the JWT payload.
	private String  getIdByIdToken(String jwtToken)
	{
		if (jwtToken == null) {
			return null;
		}

		// Needs exactly three dot-separated parts. The middle part is decoded with the URL-safe
		// Base64 alphabet and parsed as JSON. Any decoding or JSON error, including a missing sub,
		// returns null.
		String[] parts = jwtToken.split("\\.");
		if (parts.length == 3) {
			try {
				Base64.Decoder decoder = Base64.getUrlDecoder();
				String payload = new String(decoder.decode(parts[1]));
				JSONObject jsonPayload = new JSONObject(payload);
				Log.d(TAG, "UserID: " + jsonPayload.getString("sub"));
				return jsonPayload.getString("sub");
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}


	/**
	 * Does nothing unless signed in. It clears mIsSignedIn whether or not the client's signOut
	 * throws, and keeps the cached email, id, token and client object.
	 */
	public void signOut()
	{
		if(!isSignedIn())
		{
			if(Utile.isDebug())
			{
				Utile.LogDebug(TAG, "signOut, isSignedIn: false");
			}
			return;
		}

		if(mGoogleSignInClient != null)
		{
			try
			{
				// signOut returns a Task that is not awaited here, so the flag is cleared before
				// the sign-out finishes.
				mGoogleSignInClient.signOut();
				mIsSignedIn = false;
			} catch(Throwable e)
			{
				if(Utile.isDebug())
				{
					Utile.LogError(TAG, "signOut, Throwable: "
							+ e.toString());
				}

				mIsSignedIn = false;

				if(Utile.isDebug())
				{
					Utile.LogDebug(TAG, "signOut, completed");
				}
			}
		} else
		{
			mIsSignedIn = false;

			if(Utile.isDebug())
			{
				Utile.LogDebug(TAG, "signOut, completed");
			}
		}
	}

	/**
	 * The flag alone is not enough; a client must also exist, and only the two sign-in success
	 * paths create one.
	 */
	public boolean isSignedIn()
	{
		if(mGoogleSignInClient == null)
		{
			return false;
		}

		if(!mIsSignedIn)
		{
			return false;
		}

		return true;
	}

	/**
	 * Only RC_SIGN_IN is handled; other request codes pass through the switch with no effect
	 * beyond the debug log.
	 */
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data)
	{
		if(Utile.isDebug())
		{
			Utile.LogDebug(TAG, "onActivityResult, requestCode: "
					+ requestCode
					+ ", responseCode: "
					+ responseCode
					+ ", data: "
					+ data);
		}

		switch(requestCode)
		{
			// Calling Google Play Sign In
			case RC_SIGN_IN:
				// 授权回调
				if(Activity.RESULT_OK != responseCode)
				{
					if(mSignInListener != null)
					{
						mSignInListener.onSignInFailed("user_cancel");
					}
				}else{
					try {
						// Sign in with credential.
						SignInCredential signInCredential = Identity.getSignInClient(mActivity)
								.getSignInCredentialFromIntent(data);
						String idToken = signInCredential.getGoogleIdToken();

						// Here any non-null token counts as success, even if its sub claim can't
						// be parsed, in which case the listener receives a null id.
						if (idToken != null) {
							// Got an ID token.
							String idByIdToken = getIdByIdToken(idToken);

							String email = signInCredential.getId();
							Log.e(TAG, "Id:" + idByIdToken + ",Name:" + signInCredential.getDisplayName());

							mEmail = email;
							mId = idByIdToken;
							mIdToken = idToken;
							mGoogleSignInClient = GoogleSignIn.getClient(mActivity, GoogleSignInOptions.DEFAULT_SIGN_IN);
							mIsSignedIn = true;
							if(mSignInListener != null)
							{
								mSignInListener.onSignInSucceeded(email, idByIdToken, idToken);
							}
						}else{
							if(mSignInListener != null)
							{
								mSignInListener.onSignInFailed("id_token_null");
							}
						}
					} catch (Exception e) {
						// getSignInCredentialFromIntent throws when the intent holds no usable
						// credential; the exception text is appended to the message.
						if(mSignInListener != null)
						{
							mSignInListener.onSignInFailed("ActivityCallbackError:" + e);
						}
					}
				}
				break;
		}
	}

	/**
	 * Used by signIn to replay the values stored by the last successful sign-in.
	 */
	private void onSignInSucceeded()
	{
		mIsSignedIn = true;

		if(mSignInListener != null)
		{
			mSignInListener.onSignInSucceeded(mEmail, mId, mIdToken);
		}
	}

	/**
	 * Replaces a null message with a default, clears the signed-in flag, then forwards the message
	 * to the listener.
	 */
	private void onSignInFailed(String errorMsg)
	{
		if(errorMsg == null)
		{
			errorMsg = "Unkhown Error";
		}

		if(Utile.isDebug())
		{
			Utile.LogDebug(TAG, "onSignInFailed, errorMsg: " + errorMsg);
		}

		mIsSignedIn = false;

		if(mSignInListener != null)
		{
			mSignInListener.onSignInFailed(errorMsg);
		}
	}

	/**
	 * On success, id is the token's sub claim; on the One Tap path it can be null.
	 */
	public static interface SignInListener
	{
		public void onSignInSucceeded(String email, String id, String idToken);
		public void onSignInFailed(String errorMsg);
	}

	/**
	 * Both callbacks receive JSON text built by the handlers above, never a parsed object.
	 */
	public interface AgeSignalsListener
	{
		void onAgeSignalsSucceeded(String data);
		void onAgeSignalsFailed(String result);
	}
}
