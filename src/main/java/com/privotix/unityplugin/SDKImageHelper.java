/*
 * Receives activity results and logs the request and result codes when Utile.isDebug() is true;
 * the data intent is never read.
 */
package com.privotix.unityplugin;

import android.content.Intent;

import com.weltara.sdk.Utile;

/**
 * Image requests would report here; nothing in this project starts one, so results are only
 * logged.
 */
public class SDKImageHelper {
    private static final String TAG = "SDKImageHelper";

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);
        }
    }
}
