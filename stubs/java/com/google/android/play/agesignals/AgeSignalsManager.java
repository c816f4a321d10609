// Stand-in for the Play Age Signals API's com.google.android.play.agesignals.AgeSignalsManager:
// answers with the signal a test set; without one the check fails with API_NOT_AVAILABLE.
package com.google.android.play.agesignals;

import com.google.android.gms.tasks.Task;

public class AgeSignalsManager {
    public static final int API_NOT_AVAILABLE = -1;
    private static volatile AgeSignalsResult sSignal;

    AgeSignalsManager() {
    }

    /** For tests: the signal Play holds for this user; null (the start) means none. */
    public static void setAgeSignals(AgeSignalsResult signal) {
        sSignal = signal;
    }

    public Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request) {
        AgeSignalsResult signal = sSignal;
        if (signal == null) {
            return Task.forException(new AgeSignalsException(API_NOT_AVAILABLE, "no age signal for this user"));
        }
        return Task.forResult(signal);
    }
}
