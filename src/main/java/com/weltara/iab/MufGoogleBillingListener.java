/*
 * Callback contract the game implements. The billing listener classes in this package fetch it
 * from GoogleBillingManager on every callback and send each failure to onError, with a
 * GoogleBillingTag naming the stage that failed.
 */
package com.weltara.iab;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * What the game hears from GoogleBillingManager and the billing callbacks.
 */
public interface MufGoogleBillingListener {
    void onSetupSuccess();

    void onSetupFailed(String message);

    void onBillingServiceDisconnected();

    void onSkuDetailsSuccess(List<SkuDetails> skuDetails);

    void onQueryPurchaseStart(boolean isSubscription);

    void onPurchaseSuccess(Purchase purchase);

    void onQueryPurchaseEnd(boolean isSubscription);

    void onConsumeSuccess(String purchaseToken);

    void onError(GoogleBillingManager.GoogleBillingTag tag, String message);
}
