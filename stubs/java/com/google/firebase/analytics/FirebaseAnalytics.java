// Stand-in for the Firebase SDK's com.google.firebase.analytics.FirebaseAnalytics: the app instance
// id is made once per install; every logged event is recorded with its parameters, so tests can
// read them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseAnalytics {
    /** Logged events, oldest first; tests read and clear it. */
    public static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private final Context mContext;

    private FirebaseAnalytics(Context context) {
        mContext = context;
    }

    /**
     * A new object on each call, unlike Firebase, which hands out one shared instance.
     */
    public static FirebaseAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        return new FirebaseAnalytics(app != null ? app : context);
    }

    /** For tests: when set, getAppInstanceId fails with it (no network, say). */
    public static volatile Exception appInstanceIdFailure;

    public Task<String> getAppInstanceId() {
        if (appInstanceIdFailure != null) {
            return Task.forException(appInstanceIdFailure);
        }
        return Task.forResult(FirebaseApp.installValue(mContext, "app_instance_id"));
    }

    public void logEvent(String name, Bundle params) {
        Log.d("FirebaseAnalytics", "logEvent " + name + " " + params);
        events.add(new Event(name, params == null ? null : new Bundle(params)));
    }
}
