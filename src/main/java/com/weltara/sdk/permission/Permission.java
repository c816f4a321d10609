/*
 * Two static callbacks that only pass their arguments to Utile.LogDebug. They keep no state and
 * return nothing.
 */
package com.weltara.sdk.permission;

import android.content.Intent;

import com.weltara.sdk.Utile;

import java.util.Arrays;

/**
 * Receives the game activity's results. Nothing here starts a permission request, so results are
 * only logged.
 */
public class Permission {
    private static final String TAG = "Permission";

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utile.LogDebug(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Arrays.toString prints a null array as "null", so absent arguments still log.
        Utile.LogDebug(TAG, "onRequestPermissionsResult, requestCode: " + requestCode + ", permissions: "
                + Arrays.toString(permissions) + ", grantResults: " + Arrays.toString(grantResults));
    }
}
