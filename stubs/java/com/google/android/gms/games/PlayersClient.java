// Stand-in for Play Games Services v2's com.google.android.gms.games.PlayersClient.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class PlayersClient {
    PlayersClient() {
    }

    public Task<Player> getCurrentPlayer() {
        Player player = PlayGames.sPlayer;
        if (player == null) {
            return Task.forException(new ApiException(GamesSignInClient.SIGN_IN_REQUIRED, "no player signed in to Play Games"));
        }
        // Answers with the test's player after PlayGames.sPlayerDelayMs instead of asking Play
        // Games.
        return Task.completeLater(player, null, PlayGames.sPlayerDelayMs);
    }
}
