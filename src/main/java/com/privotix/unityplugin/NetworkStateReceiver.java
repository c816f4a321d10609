/*
 * Drops anything but connectivity changes, logs the no-connectivity flag and has
 * MultiNetworkUtility refresh its state.
 */
package com.privotix.unityplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.weltara.sdk.flog.FLog;

/**
 * Registered by MobaGameUnityActivity for connectivity changes; passes each one to
 * MultiNetworkUtility.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkStateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action returns without a refresh.
        if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }

        FLog.i(TAG, "onReceive, connectivity changed, no connectivity: "
                + intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        MultiNetworkUtility.updateMultinetorkState();
    }
}
