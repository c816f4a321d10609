// Stand-in for Play Games Services v2's com.google.android.gms.games.gamessignin.AuthResponse.
package com.google.android.gms.games.gamessignin;

public class AuthResponse {
    private final String mAuthCode;

    public AuthResponse(String authCode) {
        mAuthCode = authCode;
    }

    public String getAuthCode() {
        return mAuthCode;
    }
}
