/*
 * Forwards the SKU details query result to GoogleBillingManager's listener. An OK code with a
 * non-null list passes the whole list to onSkuDetailsSuccess in one call. Otherwise onError gets
 * the QUERY tag with the code and the debug message.
 */
package com.weltara.iab;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Hands queried SKU details to the game's listener, a failed query as a QUERY error.
 */
public class MufSkuDetailListener implements SkuDetailsResponseListener {
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {
        MufGoogleBillingListener listener = GoogleBillingManager.getInstance().getMufGoogleBillingListener();
        if (listener == null) {
            return;
        }
        // An empty list under OK still counts as success and reaches onSkuDetailsSuccess.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetails != null) {
            listener.onSkuDetailsSuccess(skuDetails);
        } else {
            listener.onError(GoogleBillingManager.GoogleBillingTag.QUERY, "code: " + billingResult.getResponseCode() + ", message: " + billingResult.getDebugMessage());
        }
    }
}
