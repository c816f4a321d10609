// Stand-in for Play Games Services v2's com.google.android.gms.games.PlayGames: hands out the
// clients. No player is signed in to Play Games unless a test sets one.
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
    static volatile Player sPlayer;
    static volatile long sAuthCodeDelayMs;
    static volatile long sPlayerDelayMs;

    private PlayGames() {
    }

    /** For tests: the player signed in to Play Games; null (the start) means none. */
    public static void setSignedInPlayer(Player player) {
        sPlayer = player;
    }

    /** For tests: how long the server auth code and the current player take to come (0: at once). */
    public static void setAnswerDelayMillis(long authCodeMs, long playerMs) {
        sAuthCodeDelayMs = authCodeMs;
        sPlayerDelayMs = playerMs;
    }

    /**
     * The activity is ignored here, while Play Games ties each client it hands out to that
     * activity.
     */
    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        checkInitialized();
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        checkInitialized();
        return new PlayersClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        checkInitialized();
        return new AchievementsClient();
    }

    private static void checkInitialized() {
        if (!PlayGamesSdk.sInitialized) {
            throw new IllegalStateException("PlayGamesSdk.initialize was not called");
        }
    }
}
