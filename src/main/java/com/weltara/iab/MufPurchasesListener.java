/*
 * Forwards purchase-flow updates from the billing library to GoogleBillingManager's listener. An
 * OK code with a non-null list calls onPurchaseSuccess once per purchase, in list order. An OK
 * code with a null list goes to onError with the PURCHASE tag, the same as any other code.
 */
package com.weltara.iab;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Hands each purchase of a successful purchase flow to the game's listener, and a failed or
 * cancelled flow as a PURCHASE error.
 */
public class MufPurchasesListener implements PurchasesUpdatedListener {
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        MufGoogleBillingListener listener = GoogleBillingManager.getInstance().getMufGoogleBillingListener();
        if (listener == null) {
            return;
        }
        // An empty list under OK calls nothing at all, neither success nor error.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                listener.onPurchaseSuccess(purchase);
            }
        } else {
            listener.onError(GoogleBillingManager.GoogleBillingTag.PURCHASE, "code: " + billingResult.getResponseCode() + ", message: " + billingResult.getDebugMessage());
        }
    }
}
