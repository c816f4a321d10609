// Stand-in for Play Games Services v2's com.google.android.gms.games.gamessignin.AuthScope.
package com.google.android.gms.games.gamessignin;

public enum AuthScope {
    EMAIL,
    PROFILE,
    OPEN_ID
}
