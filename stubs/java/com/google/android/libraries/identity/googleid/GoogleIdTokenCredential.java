// Stand-in for Sign in with Google's
// com.google.android.libraries.identity.googleid.GoogleIdTokenCredential: a Credential Manager
// credential whose data bundle holds the account's email, given name and Google ID token.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.Credential;

/**
 * Only email, ID token and given name are kept; the real credential also carries display name,
 * family name, picture and phone number.
 */
public class GoogleIdTokenCredential extends Credential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    private static final String KEY_ID = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID";
    private static final String KEY_ID_TOKEN = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN";
    private static final String KEY_GIVEN_NAME = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_GIVEN_NAME";

    /** id is the account's email; idToken a JWT whose payload holds "sub". */
    public GoogleIdTokenCredential(String id, String idToken, String givenName) {
        super(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, toBundle(id, idToken, givenName));
    }

    private static Bundle toBundle(String id, String idToken, String givenName) {
        Bundle data = new Bundle();
        data.putString(KEY_ID, id);
        data.putString(KEY_ID_TOKEN, idToken);
        data.putString(KEY_GIVEN_NAME, givenName);
        return data;
    }

    /** Throws IllegalArgumentException when the bundle is not a Google ID token credential's. */
    public static GoogleIdTokenCredential createFrom(Bundle data) {
        if (data == null || !data.containsKey(KEY_ID) || !data.containsKey(KEY_ID_TOKEN)) {
            throw new IllegalArgumentException("not a Google ID token credential");
        }
        return new GoogleIdTokenCredential(data.getString(KEY_ID), data.getString(KEY_ID_TOKEN),
                data.getString(KEY_GIVEN_NAME));
    }

    public String getId() {
        return getData().getString(KEY_ID);
    }

    public String getIdToken() {
        return getData().getString(KEY_ID_TOKEN);
    }

    public String getGivenName() {
        return getData().getString(KEY_GIVEN_NAME);
    }
}
