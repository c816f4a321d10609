// Stand-in for Google Identity Services' com.google.android.gms.auth.api.identity.BeginSignInResult:
// the pending intent of the One Tap account picker.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

public class BeginSignInResult {
    private final PendingIntent mPendingIntent;

    BeginSignInResult(PendingIntent pendingIntent) {
        mPendingIntent = pendingIntent;
    }

    public PendingIntent getPendingIntent() {
        return mPendingIntent;
    }
}
