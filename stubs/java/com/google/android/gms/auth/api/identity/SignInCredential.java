// Stand-in for Google Identity Services' com.google.android.gms.auth.api.identity.SignInCredential:
// the account One Tap hands back, carried in the picker's result intent.
package com.google.android.gms.auth.api.identity;

import android.content.Intent;

public class SignInCredential {
    private static final String EXTRA_ID = "com.google.android.gms.auth.api.identity.EXTRA_ID";
    private static final String EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.api.identity.EXTRA_DISPLAY_NAME";
    private static final String EXTRA_ID_TOKEN = "com.google.android.gms.auth.api.identity.EXTRA_ID_TOKEN";

    private final String mId;
    private final String mDisplayName;
    private final String mGoogleIdToken;

    /** id is the account's email; googleIdToken a JWT whose payload holds "sub". */
    public SignInCredential(String id, String displayName, String googleIdToken) {
        mId = id;
        mDisplayName = displayName;
        mGoogleIdToken = googleIdToken;
    }

    Intent putInto(Intent intent) {
        return intent.putExtra(EXTRA_ID, mId)
                .putExtra(EXTRA_DISPLAY_NAME, mDisplayName)
                .putExtra(EXTRA_ID_TOKEN, mGoogleIdToken);
    }

    /** null when the intent carries no credential. */
    static SignInCredential from(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_ID)) {
            return null;
        }
        return new SignInCredential(intent.getStringExtra(EXTRA_ID),
                intent.getStringExtra(EXTRA_DISPLAY_NAME), intent.getStringExtra(EXTRA_ID_TOKEN));
    }

    public String getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getGoogleIdToken() {
        return mGoogleIdToken;
    }
}
