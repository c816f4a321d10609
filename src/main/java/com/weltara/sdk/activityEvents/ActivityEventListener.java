/*
 * Static registries of activity-result and permission-result listeners, held in copy-on-write
 * lists so the returned lists can be iterated while listeners are added. Only activity-result
 * listeners have a register method here. Both getters return the live lists, not copies.
 */
package com.weltara.sdk.activityEvents;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners that the game activity hands its activity and permission results to.
 */
public class ActivityEventListener {
    private static final List<IOnActivityResult> mOnActivityResults = new CopyOnWriteArrayList<>();
    private static final List<IOnRequestPermissionsResult> mOnRequestPermissionsResults = new CopyOnWriteArrayList<>();

    /**
     * A listener already registered is not added twice.
     */
    public static void RegisterOnActivityResult(IOnActivityResult listener) {
        if (listener != null && !mOnActivityResults.contains(listener)) {
            mOnActivityResults.add(listener);
        }
    }

    public static List<IOnActivityResult> GetOnActivityResults() {
        return mOnActivityResults;
    }

    public static List<IOnRequestPermissionsResult> GetOnRequestPermissionsResults() {
        return mOnRequestPermissionsResults;
    }
}
