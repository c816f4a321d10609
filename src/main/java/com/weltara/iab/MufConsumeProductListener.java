/*
 * Forwards the billing library's consume callback to the listener held by GoogleBillingManager. An
 * OK response code passes the purchase token to onConsumeSuccess. Any other code reaches onError
 * with the COMSUME tag and a message built from the code and the debug message.
 */
package com.weltara.iab;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;

/**
 * Hands a consumed purchase's token to the game's listener, a failed consume as a COMSUME error.
 */
public class MufConsumeProductListener implements ConsumeResponseListener {
    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        MufGoogleBillingListener listener = GoogleBillingManager.getInstance().getMufGoogleBillingListener();
        // With no listener set, the consume result is dropped without any log.
        if (listener == null) {
            return;
        }
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            listener.onConsumeSuccess(purchaseToken);
        } else {
            listener.onError(GoogleBillingManager.GoogleBillingTag.COMSUME, "code: " + billingResult.getResponseCode() + ", message: " + billingResult.getDebugMessage());
        }
    }
}
