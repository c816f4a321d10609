// Stand-in for Play Games Services v2's com.google.android.gms.games.PlayGamesSdk: the SDK must be
// initialised before PlayGames hands out clients.
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    static volatile boolean sInitialized;

    private PlayGamesSdk() {
    }

    /**
     * Only sets a flag; the real SDK also uses the context.
     */
    public static void initialize(Context context) {
        sInitialized = true;
    }
}
