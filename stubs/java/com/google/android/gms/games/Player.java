// Stand-in for Play Games Services v2's com.google.android.gms.games.Player.
package com.google.android.gms.games;

/**
 * A plain class here, though Play Games' Player is an interface.
 */
public class Player {
    private final String mPlayerId;
    private final String mDisplayName;

    public Player(String playerId, String displayName) {
        mPlayerId = playerId;
        mDisplayName = displayName;
    }

    public String getPlayerId() {
        return mPlayerId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
}
