// Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger: records every logged
// event with its parameters and every purchase with its amount and currency, so tests can read
// them. A logger can be made only once the SDK is initialised.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    /** Logged events, oldest first: eventName and parameters (null for a bare event). */
    public static final List<Logged> events = Collections.synchronizedList(new ArrayList<Logged>());
    /** Logged purchases, oldest first: amount and currency. */
    public static final List<Logged> purchases = Collections.synchronizedList(new ArrayList<Logged>());

    public static final class Logged {
        public final String eventName;
        public final Bundle parameters;
        public final BigDecimal amount;
        public final Currency currency;

        Logged(String eventName, Bundle parameters, BigDecimal amount, Currency currency) {
            this.eventName = eventName;
            this.parameters = parameters;
            this.amount = amount;
            this.currency = currency;
        }
    }

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        if (!FacebookSdk.isInitialized()) {
            throw new IllegalStateException("The Facebook SDK is not initialized");
        }
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.d("AppEventsLogger", "logEvent " + eventName + " " + parameters);
        events.add(new Logged(eventName, parameters == null ? null : new Bundle(parameters), null, null));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.d("AppEventsLogger", "logPurchase " + purchaseAmount + " " + currency);
        purchases.add(new Logged(null, null, purchaseAmount, currency));
    }
}
