// Stand-in for Google Identity Services' com.google.android.gms.auth.api.identity.Identity: hands
// out One Tap sign-in clients. No Google account exists on the device unless a test sets one.
package com.google.android.gms.auth.api.identity;

import android.content.Context;

public final class Identity {
    static volatile SignInCredential sAccount;

    private Identity() {
    }

    /** For tests: the Google account One Tap offers; null (the start) means there is none. */
    public static void setSignedInAccount(SignInCredential account) {
        sAccount = account;
    }

    public static SignInClient getSignInClient(Context context) {
        return new SignInClient(context);
    }
}
