/*
 * Declares an abstract backend: subclasses supply their SDK version text and the init and show
 * steps, and all inherit isDebug, which only forwards to Utile.isDebug.
 */
package com.weltara.sdk.customerservice.base;

import android.app.Activity;

import com.weltara.sdk.Utile;

import java.util.HashMap;

/**
 * A customer service backend: init with its parameters, then show one of its modes.
 */
public abstract class CustomerServiceBase {
    public abstract String getSDKVersion();

    public abstract boolean init(Activity activity, HashMap<String, Object> parameters);

    public abstract boolean show(Activity activity, HashMap<String, Object> parameters);

    /**
     * Backends log their details when the app is debuggable.
     */
    protected boolean isDebug() {
        return Utile.isDebug();
    }
}
