// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInClient. The
// stand-ins keep no per-app sign-in (each request asks the device's account again), so signing
// out has nothing to forget and just completes.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    public Task<Void> signOut() {
        return Task.forResult(null);
    }
}
