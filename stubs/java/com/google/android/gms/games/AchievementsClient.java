// Stand-in for Play Games Services v2's com.google.android.gms.games.AchievementsClient: keeps the
// signed-in player's progress on the achievements a test defines (as the game's console would);
// an achievement is unlocked once its steps reach its total. Unknown achievements and calls with
// no player signed in change nothing.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class AchievementsClient {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    private static final String TAG = "AchievementsClient";
    private static final int ACHIEVEMENT_UNKNOWN = 3001;
    private static final Map<String, Integer> sTotalSteps = new HashMap<>();
    private static final Map<String, Integer> sSteps = new HashMap<>();

    AchievementsClient() {
    }

    /** For tests: defines an achievement (totalSteps 1 for a one-step one) with no progress yet. */
    public static synchronized void defineAchievement(String id, int totalSteps) {
        sTotalSteps.put(id, totalSteps);
        sSteps.put(id, 0);
    }

    /** For tests: forgets every achievement. */
    public static synchronized void clearAchievements() {
        sTotalSteps.clear();
        sSteps.clear();
    }

    public static synchronized int getCurrentSteps(String id) {
        Integer steps = sSteps.get(id);
        return steps == null ? 0 : steps;
    }

    public static synchronized boolean isUnlocked(String id) {
        return sTotalSteps.containsKey(id) && getCurrentSteps(id) >= sTotalSteps.get(id);
    }

    /** Sets the steps to at least minSteps (never lowers them); answers whether this unlocked it. */
    private static synchronized Boolean raiseSteps(String id, int minSteps) throws ApiException {
        if (PlayGames.sPlayer == null) {
            throw new ApiException(GamesSignInClient.SIGN_IN_REQUIRED, "no player signed in to Play Games");
        }
        Integer total = sTotalSteps.get(id);
        if (total == null) {
            throw new ApiException(ACHIEVEMENT_UNKNOWN, "unknown achievement " + id);
        }
        boolean wasUnlocked = isUnlocked(id);
        sSteps.put(id, Math.min(total, Math.max(getCurrentSteps(id), minSteps)));
        return !wasUnlocked && isUnlocked(id);
    }

    private static Task<Boolean> raise(String id, int minSteps) {
        try {
            return Task.forResult(raiseSteps(id, minSteps));
        } catch (ApiException e) {
            Log.w(TAG, e.getMessage());
            return Task.forException(e);
        }
    }

    public void unlock(String id) {
        raise(id, Integer.MAX_VALUE);
    }

    public void increment(String id, int numSteps) {
        incrementImmediate(id, numSteps);
    }

    public Task<Boolean> incrementImmediate(String id, int numSteps) {
        synchronized (AchievementsClient.class) {
            return raise(id, getCurrentSteps(id) + numSteps);
        }
    }

    public void setSteps(String id, int numSteps) {
        raise(id, numSteps);
    }

    public Task<Intent> getAchievementsIntent() {
        if (PlayGames.sPlayer == null) {
            return Task.forException(new ApiException(GamesSignInClient.SIGN_IN_REQUIRED, "no player signed in to Play Games"));
        }
        return Task.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }
}
