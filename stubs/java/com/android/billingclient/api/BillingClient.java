// Stand-in for the Google Play Billing Library's com.android.billingclient.api.BillingClient. It
// answers unpaid: setup succeeds, but the store has no products and the account owns no purchases
// unless a test adds them. Every answer comes on the main looper through the caller's listener.
// A billing flow records its params; it completes only with a purchase the test added for that
// product (the account paid), else the buyer cancels; an unknown product is unavailable.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private static final List<SkuDetails> sProducts = new ArrayList<>();
    private static final List<Owned> sPurchases = new ArrayList<>();
    private static BillingFlowParams sLastBillingFlowParams;

    private static final class Owned {
        final String type;
        final Purchase purchase;

        Owned(String type, Purchase purchase) {
            this.type = type;
            this.purchase = purchase;
        }
    }

    /** For tests: puts a product (its SkuDetails JSON names its type) in the store. */
    public static synchronized void addProduct(SkuDetails product) {
        sProducts.add(product);
    }

    /** For tests: the account owns this purchase of type SkuType.INAPP or SUBS. */
    public static synchronized void addPurchase(String skuType, Purchase purchase) {
        sPurchases.add(new Owned(skuType, purchase));
    }

    /** For tests: the params of the last billing flow launched, null before any. */
    public static synchronized BillingFlowParams getLastBillingFlowParams() {
        return sLastBillingFlowParams;
    }

    /** For tests: an empty store, no purchases and no billing flow. */
    public static synchronized void reset() {
        sProducts.clear();
        sPurchases.clear();
        sLastBillingFlowParams = null;
    }

    private final PurchasesUpdatedListener mListener;
    private volatile boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;
        private boolean mPendingPurchases;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            mPendingPurchases = true;
            return this;
        }

        public BillingClient build() {
            if (mListener == null || !mPendingPurchases) {
                throw new IllegalArgumentException("a purchases listener and pending purchases are required");
            }
            return new BillingClient(mListener);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public boolean isReady() {
        return mReady;
    }

    public void startConnection(BillingClientStateListener listener) {
        post(() -> {
            mReady = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public BillingResult isFeatureSupported(String feature) {
        if (FeatureType.SUBSCRIPTIONS.equals(feature)) {
            return new BillingResult(BillingResponseCode.OK, "");
        }
        return new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, feature + " is not supported");
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (SkuDetails product : sProducts) {
                if (product.getType().equals(params.mType) && params.mSkus.contains(product.getSku())) {
                    found.add(product);
                }
            }
        }
        post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Owned owned : sPurchases) {
                if (owned.type.equals(params.mProductType)) {
                    found.add(owned.purchase);
                }
            }
        }
        post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSkuDetails().getSku();
        boolean known = false;
        Purchase paid = null;
        synchronized (BillingClient.class) {
            sLastBillingFlowParams = params;
            for (SkuDetails product : sProducts) {
                known |= product.getSku().equals(sku);
            }
            for (Owned owned : sPurchases) {
                if (owned.purchase.getSkus().contains(sku)) {
                    paid = owned.purchase;
                }
            }
        }
        if (!known) {
            BillingResult unavailable = new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, sku + " is not in the store");
            post(() -> mListener.onPurchasesUpdated(unavailable, null));
            return unavailable;
        }
        if (paid != null) {
            List<Purchase> purchases = Collections.singletonList(paid);
            post(() -> mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases));
        } else {
            post(() -> mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "not paid"), null));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean consumed = false;
        synchronized (BillingClient.class) {
            for (int i = 0; i < sPurchases.size() && !consumed; i++) {
                if (sPurchases.get(i).purchase.getPurchaseToken().equals(params.mPurchaseToken)) {
                    sPurchases.remove(i);
                    consumed = true;
                }
            }
        }
        BillingResult result = consumed ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "no purchase with this token");
        post(() -> listener.onConsumeResponse(result, params.mPurchaseToken));
    }
}
