// Stand-in for the Firebase SDK's com.google.firebase.FirebaseApp: the default app keeps the
// context it was initialised with; the ids and tokens the Firebase stand-ins hand out are made
// once per install and kept in that context's SharedPreferences.
package com.google.firebase;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseApp {
    private static final String PREFS = "com.google.firebase.stand-in";
    private static FirebaseApp sDefault;
    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context;
    }

    /** Each call binds the default app to this context's application. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext();
        sDefault = new FirebaseApp(app != null ? app : context);
        return sDefault;
    }

    public static synchronized FirebaseApp getInstance() {
        if (sDefault == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return sDefault;
    }

    public Context getApplicationContext() {
        return mContext;
    }

    /** The value kept under key for this install, made the first time it is asked for. */
    public static synchronized String installValue(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String value = prefs.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, value).commit();
        }
        return value;
    }
}
