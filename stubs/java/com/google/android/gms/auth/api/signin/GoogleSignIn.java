// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignIn: hands out the
// client whose signOut ends the app's Google sign-in.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }
}
