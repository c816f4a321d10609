/*
 * Base class for analytics modules. Subclasses implement init, event tracking, broadcast receipt
 * and their SDK version, and keep a context through setContext and getContext. isDebug follows
 * Utile.isDebug, so it is true only when the running app is debuggable.
 */
package com.weltara.sdk.analytics.base;

import android.content.Context;
import android.content.Intent;

import com.weltara.sdk.Utile;

import java.util.HashMap;

/**
 * An analytics module: init with its parameters, then track events.
 */
public abstract class AnalyticsBase {
    /**
     * Null until a subclass calls setContext.
     */
    private Context mContext = null;
    private IAnalyticsListener mListener = null;

    public abstract String getSDKVersion();

    public abstract void onReceive(Context context, Intent intent);

    public abstract void init(Context context, HashMap<String, Object> parameters);

    public abstract void trackEvent(String eventToken, HashMap<String, Object> parameters);

    public void setListener(IAnalyticsListener listener) {
        mListener = listener;
    }

    protected void setContext(Context context) {
        mContext = context;
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * Modules log their details when the app is debuggable.
     */
    protected boolean isDebug() {
        return Utile.isDebug();
    }
}
