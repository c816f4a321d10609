/*
 * Base for crash reporting providers. It stores the NotifyListener that subclasses report handled
 * exceptions and ANRs to. setDebug sets the shared MufCrashlyticsUtil switch, so it affects every
 * provider, not just this instance. Subclasses supply user info handling and uncaught-exception
 * reporting.
 */
package com.weltara.sdk.crashlytics.base;

import java.util.HashMap;

/**
 * A crash reporting provider. CrashlyticsManager loads a subclass by reflection, calls its static
 * getInstance, setDebug, setNotifyListener and its own init(Context, HashMap).
 */
public abstract class CrashlyticsBase {
    public interface NotifyListener {
        void onHandleException(CrashlyticsType type, HashMap<String, String> status);

        void onHandleANR(CrashlyticsType type, HashMap<String, String> status);
    }

    private NotifyListener mNotifyListener = null;

    public void setDebug(boolean debug) {
        MufCrashlyticsUtil.setDebug(debug);
    }

    public void setNotifyListener(NotifyListener listener) {
        mNotifyListener = listener;
    }

    protected NotifyListener getNotifyListener() {
        return mNotifyListener;
    }

    public abstract void setUserInfo(HashMap<String, Object> userInfo);

    public abstract void SendUncaughtException(Thread thread, Throwable throwable);
}
