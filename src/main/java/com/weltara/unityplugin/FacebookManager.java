/*
 * A single static callback that forwards requestCode, resultCode and the Intent to Utile.LogDebug
 * and keeps no state.
 */
package com.weltara.unityplugin;

import android.content.Intent;

import com.weltara.sdk.Utile;

/**
 * Receives the game activity's results. Nothing here starts a Facebook request, so results are
 * only logged.
 */
public class FacebookManager {
    private static final String TAG = "FacebookManager";

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utile.LogDebug(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
    }
}
