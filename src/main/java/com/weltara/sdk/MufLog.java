/*
 * Writes error messages to the Android log under the MufSDK tag.
 */
package com.weltara.sdk;

import android.util.Log;

public class MufLog {
    private static final String TAG = "MufSDK";

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
