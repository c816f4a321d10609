// Stand-in for Play Games Services v2's com.google.android.gms.games.GamesSignInClient: the player
// set by PlayGames.setSignedInPlayer is authenticated (sign-in shows no UI to add one), and gets a
// new server auth code on each request.
package com.google.android.gms.games;

import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.gamessignin.AuthResponse;
import com.google.android.gms.games.gamessignin.AuthScope;
import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.UUID;

public class GamesSignInClient {
    static final int SIGN_IN_REQUIRED = 4;
    private static final int DEVELOPER_ERROR = 10;

    GamesSignInClient() {
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Task.forResult(new AuthenticationResult(PlayGames.sPlayer != null));
    }

    public Task<AuthenticationResult> signIn() {
        return isAuthenticated();
    }

    public Task<AuthResponse> requestServerSideAccess(String serverClientId, boolean forceRefreshToken, List<AuthScope> scopes) {
        if (PlayGames.sPlayer == null) {
            return Task.forException(new ApiException(SIGN_IN_REQUIRED, "no player signed in to Play Games"));
        }
        if (TextUtils.isEmpty(serverClientId)) {
            return Task.forException(new ApiException(DEVELOPER_ERROR, "empty server client id"));
        }
        AuthResponse response = new AuthResponse(UUID.randomUUID().toString().replace("-", ""));
        return Task.completeLater(response, null, PlayGames.sAuthCodeDelayMs);
    }
}
