/*
 * Bridges the analytics base class to the Facebook app events logger. init reads an enable flag
 * and an application id from the parameter map, hands the id to the Facebook SDK, starts the SDK
 * if it is not running and creates one AppEventsLogger. trackEvent sends events through that
 * logger: as a purchase when the parameters say so, and otherwise as a named event with the
 * parameters attached as string extras. Until init has created the logger, trackEvent drops
 * events.
 */
package com.weltara.sdk.analytics.facebookads;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.weltara.sdk.analytics.base.AnalyticsBase;
import com.weltara.sdk.analytics.base.IAnalyticsListener;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

public class ShareFacebookAds extends AnalyticsBase {
    /**
     * Written once under the class lock. It is volatile so that the unlocked first check in
     * getInstance sees a fully built instance.
     */
    private static volatile ShareFacebookAds mInstance = null;
    private final String TAG = "ShareFacebookAds";
    /**
     * Set by the first init that passes the enable and app id checks without error. While it is
     * null, trackEvent does nothing.
     */
    private AppEventsLogger mAppEventsLogger = null;

    public ShareFacebookAds() {
    }

    public static ShareFacebookAds getInstance() {
        if (null == mInstance) {
            synchronized (ShareFacebookAds.class) {
                if(null == mInstance) {
                    mInstance = new ShareFacebookAds();
                }
            }
        }

        return mInstance;
    }

    @Override
    public String getSDKVersion() {
        String sdkVersion = "";

        return sdkVersion;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    @Override
    public void init(Context context, HashMap<String, Object> parameters) {
        if (null == parameters || parameters.isEmpty()) {
            if (isDebug()) {
                Log.e(TAG, "init, parameters is null or empty");
            }
            return;
        }

        // The context is stored before the enable check, so a disabled provider still keeps it.
        setContext(context);

        try {
            // Only the exact strings "0" and "false" disable the provider; "FALSE", "no" or any
            // other value lets init go on. A failure while reading the flag, such as a null value,
            // is swallowed and init continues as if enabled.
            if (parameters.containsKey("Enabled")) {
                String enabledValue = parameters.get("Enabled").toString();
                if (enabledValue.equals("0") || enabledValue.equals("false")) {
                    if (isDebug()) {
                        Log.w(TAG, "init, Enabled: " + enabledValue);
                    }
                    return;
                }
            }
        }
        catch (Throwable e) {
        }

        try {
            String appId = "";
            // app_id wins when both keys are present; AppId is read only as a fallback.
            if (parameters.containsKey("app_id")) {
                appId = parameters.get("app_id").toString();
            }
            else if (parameters.containsKey("AppId")) {
                appId = parameters.get("AppId").toString();
            }

            if (null == appId || appId.isEmpty()) {
                if (isDebug()) {
                    Log.e(TAG, "init, appId is null or empty");
                }
                return;
            }

            // The id is set before sdkInitialize so the SDK starts with it. On a later init the
            // SDK is already running, so only the id setter runs.
            FacebookSdk.setApplicationId(appId);
            //NOTE: Do this before any time.
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(getContext());
            }

            // A repeated init keeps the first logger instead of making a new one.
            if (null == mAppEventsLogger) {
                mAppEventsLogger = AppEventsLogger.newLogger(getContext());
            }
        }
        catch (Throwable e) {
            if (isDebug()) {
                Log.e(TAG, "init, Throwable: " + e.toString());
            }
        }
    }

    @Override
    public void trackEvent(String eventToken, HashMap<String, Object> parameters) {
        if (null == eventToken || eventToken.isEmpty()) {
            if (isDebug()) {
                Log.e(TAG, "trackEvent, eventToken is null or empty");
            }
            return;
        }

        if (null == mAppEventsLogger) {
            return;
        }

        try {
            if (null != parameters && !parameters.isEmpty()) {
                String type = "";
                String value = "";
                String currency = "";

                if (parameters.containsKey("type")) {
                    type = parameters.get("type").toString();
                }
                if (parameters.containsKey("value")) {
                    value = parameters.get("value").toString();
                }
                if (parameters.containsKey("currencyCode")) {
                    currency = parameters.get("currencyCode").toString();
                }

                double valueDouble = 0.0;

                // A missing or non-numeric value leaves 0.0, so a purchase is still logged, with
                // amount zero.
                try {
                    valueDouble = Double.parseDouble(value);
                }
                catch (Throwable e) {
                    if (isDebug()) {
                        Log.e(TAG, "trackEvent, Throwable: " + e.toString());
                    }
                }

                // Only the exact type "Purchase" takes this path, and the event token is not sent
                // with it.
                if (type.equals("Purchase")) {
                    BigDecimal bigDecimalValue = BigDecimal.valueOf(valueDouble);
                    // Currency.getInstance throws for a missing or unknown ISO 4217 code,
                    // including the empty default, and the outer catch then drops the purchase.
                    // Example: value "4.99" with currencyCode "USD" logs a purchase of 4.99 USD.
                    Currency currencyValue = Currency.getInstance(currency);

                    mAppEventsLogger.logPurchase(bigDecimalValue, currencyValue);
                }
                else {
                    Bundle bundle = new Bundle();

                    // Iterate the parameters
                    for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                        String key = entry.getKey();
                        value = entry.getValue().toString();

                        bundle.putString(key, value);

                        if (isDebug()) {
                            Log.d(TAG, "logEvent, key: " + key + ", value: " + value);
                        }
                    }

                    if (bundle.isEmpty()) {
                        mAppEventsLogger.logEvent(eventToken);
                    }
                    else {
                        mAppEventsLogger.logEvent(eventToken, bundle);
                    }
                }
            }
            else {
                mAppEventsLogger.logEvent(eventToken);
            }
        }
        catch (Throwable e) {
            if (isDebug()) {
                Log.e(TAG, "trackEvent, Throwable: " + e.toString());
            }
        }
    }

    @Override
    public void setListener(IAnalyticsListener listener) {
        super.setListener(listener);
    }
}
