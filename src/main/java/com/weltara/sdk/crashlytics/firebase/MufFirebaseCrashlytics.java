/*
 * Lazily created singleton that binds to FirebaseCrashlytics in init; setUserInfo and
 * SendUncaughtException do nothing until init has run. User info entries are written as text. A
 * reported throwable is recorded with Firebase, logged when the shared debug flag is on, and
 * passed to the NotifyListener as a status map of thread name and exception text.
 */
package com.weltara.sdk.crashlytics.firebase;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.weltara.sdk.crashlytics.base.CrashlyticsBase;
import com.weltara.sdk.crashlytics.base.CrashlyticsType;
import com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Firebase Crashlytics provider: user info becomes the user id and custom keys, and a reported
 * exception is recorded and passed to the NotifyListener.
 */
public class MufFirebaseCrashlytics extends CrashlyticsBase {
    private static final String TAG = "MufFirebaseCrashlytics";
    private static MufFirebaseCrashlytics mInstance = null;

    /**
     * Null until init; the methods below test it and skip their work when init has not run.
     */
    private FirebaseCrashlytics mCrashlytics = null;

    public static synchronized MufFirebaseCrashlytics getInstance() {
        if (mInstance == null) {
            mInstance = new MufFirebaseCrashlytics();
        }
        return mInstance;
    }

    /**
     * Not declared in CrashlyticsBase. The parameters are only logged in debug mode, never
     * otherwise used.
     */
    public void init(Context context, HashMap<String, Object> parameters) {
        mCrashlytics = FirebaseCrashlytics.getInstance();
        if (MufCrashlyticsUtil.isDebug()) {
            Log.d(TAG, "init, parameters: " + parameters);
        }
    }

    /**
     * "userId" sets the user id; every other entry is a custom key with its value as text.
     */
    @Override
    public void setUserInfo(HashMap<String, Object> userInfo) {
        if (mCrashlytics == null || userInfo == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : userInfo.entrySet()) {
            // String.valueOf turns a null value into the text "null" instead of throwing.
            String value = String.valueOf(entry.getValue());
            if ("userId".equals(entry.getKey())) {
                mCrashlytics.setUserId(value);
            } else {
                mCrashlytics.setCustomKey(entry.getKey(), value);
            }
        }
    }

    @Override
    public void SendUncaughtException(Thread thread, Throwable throwable) {
        if (mCrashlytics == null) {
            return;
        }
        mCrashlytics.recordException(throwable);
        if (MufCrashlyticsUtil.isDebug()) {
            // thread must not be null, here and in the status map below, because getName is called
            // on it.
            Log.d(TAG, "SendUncaughtException, thread: " + thread.getName() + ", " + throwable);
        }
        NotifyListener listener = getNotifyListener();
        if (listener != null) {
            HashMap<String, String> status = new HashMap<>();
            status.put("thread", thread.getName());
            // The throwable's toString, or "null" for a null throwable.
            status.put("exception", String.valueOf(throwable));
            listener.onHandleException(CrashlyticsType.firebase, status);
        }
    }
}
