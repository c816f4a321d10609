/*
 * Wraps one shared Play Billing client: it registers in-app and subscription product ids, connects
 * the client, queries product details and owned purchases, starts purchase flows and consumes
 * purchases, passing results to one optional listener. build(activity) must run first, because it
 * creates the client that the client-facing methods check for null. Connecting is lazy and
 * asynchronous: startConnection reports true only when the client is already ready; otherwise it
 * starts connecting, and a successful setup calls queryInventory again. The id lists filled by
 * AddSku and AddSubscription drive both the detail queries and the choice between consuming a
 * purchase and not consuming it.
 */
package com.weltara.iab;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class GoogleBillingManager {
    private final String mTag = "GoogleBillingManager";
    private static final String TAG = "MufSDK";
    /**
     * Eagerly created shared instance; build returns it and synchronizes on it.
     */
    private static final GoogleBillingManager Instance = new GoogleBillingManager();
    /**
     * Null until the first build call; once set, it is kept and reused for the life of this
     * object.
     */
    private BillingClient mBillingClient;
    /**
     * Tells onError which operation failed; the string form is held in TAG.
     */
    public enum GoogleBillingTag {
        QUERY("query"),
        PURCHASE("purchase"),
        SETUP("setup"),
        COMSUME("comsume");

        public String TAG;

        GoogleBillingTag(String tag) {
            this.TAG = tag;
        }
    }

    /**
     * Optional receiver of all callbacks. Every call site checks it for null, so with none set,
     * results are only logged or not reported at all.
     */
    MufGoogleBillingListener mMufGoogleBillingListener = null;
    /**
     * Kept so that later build calls can set the listener on it again; the client itself is built
     * from it only once.
     */
    private BillingClient.Builder builder=null;
    /**
     * Created once in the constructor and handed to the client builder as its purchase update
     * listener.
     */
    private MufPurchasesListener mMufPurchasesListener;
    public static GoogleBillingManager getInstance() {
        return Instance;
    }

    /**
     * Product ids queried as in-app items; entries stay unique because AddSku skips duplicates.
     */
    List<String> mSkuList=new ArrayList<String>();
    /**
     * Product ids treated as subscriptions, both in the detail queries and by IsSubscription when
     * deciding whether to consume.
     */
    List<String> mSubscriptionList=new ArrayList<String>();

    /**
     * Linear scan for an exact match (compareTo returning 0), so adding the same id twice keeps
     * one entry in first-insertion order.
     */
    public void AddSku(String sku) {
        boolean isExist = false;
        for (String id : this.mSkuList) {
            if (id.compareTo(sku) == 0) {
                isExist = true;
                break;
            }
        }

        if (!isExist) {
            this.mSkuList.add(sku);
        }
    }
    /**
     * Same duplicate check as AddSku, applied to the subscription list.
     */
    public void AddSubscription(String product) {
        boolean isExist = false;
        for (String id : this.mSubscriptionList) {
            if (id.compareTo(product) == 0) {
                isExist = true;
                break;
            }
        }

        if (!isExist) {
            this.mSubscriptionList.add(product);
        }
    }

    /**
     * Exact match against the subscription list only; an id registered only through AddSku returns
     * false.
     */
    public boolean IsSubscription(String product) {
        Iterator<String> it = this.mSubscriptionList.iterator();
        while (it.hasNext()) {
            String temp = it.next();
            if (temp.compareTo(product) == 0) {
                return true;
            }
        }
        return false;
    }


    public GoogleBillingManager() {
        mMufPurchasesListener=new MufPurchasesListener();
    }

    /**
     * Returns this for chaining. Callbacks read the field when they run, so a replacement also
     * receives results of requests already sent.
     */
    public GoogleBillingManager SetMufGoogleBillingListener(MufGoogleBillingListener listener) {
        this.mMufGoogleBillingListener = listener;
        return this;
    }



    public MufGoogleBillingListener getMufGoogleBillingListener() {
        return mMufGoogleBillingListener;
    }

    /**
     * Creates the client on first use with double-checked locking on the shared instance, enabling
     * pending purchases. Later calls keep the existing client and only set the listener again on
     * the saved builder. It then connects: a ready client has its inventory queried at once;
     * otherwise the connection starts and the setup callback runs the query. The activity is used
     * only the first time, and the shared instance is returned.
     */
    public GoogleBillingManager build(Activity activity) {
        if (mBillingClient==null) {
            synchronized (Instance) {
                if (mBillingClient==null) {
                    builder = BillingClient.newBuilder(activity);
                    mBillingClient = builder.setListener(mMufPurchasesListener).enablePendingPurchases().build();
                }else{
                    builder.setListener(mMufPurchasesListener);
                }
            }
        }else{
            builder.setListener(mMufPurchasesListener);
        }

        synchronized (Instance) {
            if(getInstance().startConnection()) {
                queryInventory();
            }
        }
        return GoogleBillingManager.getInstance();
    }

    /**
     * Runs only when the client is already ready; otherwise startConnection begins connecting,
     * nothing is queried now, and the setup callback calls this again. Both detail queries share
     * one MufSkuDetailListener and are skipped when their list is empty, while owned purchases are
     * queried either way.
     */
    public void queryInventory() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                if(mBillingClient==null){
                    if(mMufGoogleBillingListener!=null){
                        mMufGoogleBillingListener.onError(GoogleBillingTag.QUERY,"mBillingClient is nil");
                    }
                    return;
                }
                MufSkuDetailListener skuDetailsResponseListener = new MufSkuDetailListener();
                if(!mSkuList.isEmpty()) {
                    SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
                    skuDetailsParamsBuilder.setSkusList(mSkuList).setType(BillingClient.SkuType.INAPP);
                    mBillingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), skuDetailsResponseListener);
                }
                if(!mSubscriptionList.isEmpty()) {
                    SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
                    skuDetailsParamsBuilder.setSkusList(mSubscriptionList).setType(BillingClient.SkuType.SUBS);
                    mBillingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), skuDetailsResponseListener);
                }
                queryPurchases();
            }
        });
    }
    /**
     * Runs the request synchronously on the calling thread, or drops it when the client is not yet
     * ready.
     */
    private void executeServiceRequest(Runnable runnable) {
        if(startConnection()){
            runnable.run();
        }
    }
    /**
     * Sends two independent queries, in-app first and then subscriptions. Each callback brackets
     * its purchases with start and end events whose flag is true for subscriptions, and reports
     * every owned purchase, old or new, through onPurchaseSuccess. The BillingResult is not
     * inspected; only a null list or a missing listener suppresses the events.
     */
    public void queryPurchases(){
        PurchasesResponseListener purchasesItemResponseListener=new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if(list!=null && mMufGoogleBillingListener!=null){
                    mMufGoogleBillingListener.onQueryPurchaseStart(false);
                    for(Purchase purchase:list){
                        if(mMufGoogleBillingListener!=null){
                            mMufGoogleBillingListener.onPurchaseSuccess(purchase);
                        }
                    }
                    mMufGoogleBillingListener.onQueryPurchaseEnd(false);
                }
            }
        };

        queryPurchases(QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build(),purchasesItemResponseListener);

        PurchasesResponseListener purchasesSubsResponseListener=new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if(list!=null && mMufGoogleBillingListener!=null){
                    mMufGoogleBillingListener.onQueryPurchaseStart(true);
                    for(Purchase purchase:list){
                        if(mMufGoogleBillingListener!=null){
                            mMufGoogleBillingListener.onPurchaseSuccess(purchase);
                        }
                    }
                    mMufGoogleBillingListener.onQueryPurchaseEnd(true);
                }
            }
        };
        queryPurchases(QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.SUBS).build(),purchasesSubsResponseListener);
    }
    /**
     * With no ready client, the query is not sent and a connection attempt starts instead; a
     * successful setup reruns queryInventory, which sends both purchase queries again.
     */
    private void queryPurchases(QueryPurchasesParams queryPurchasesParams,PurchasesResponseListener purchasesResponseListener) {
        if (mBillingClient == null) {
            return;
        }
        if (!mBillingClient.isReady()) {
            startConnection();
        } else {
            mBillingClient.queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);
        }
    }
    /**
     * Returns true only when the client exists and is already ready. A null client, or a
     * connection that has just begun, gives false, so the caller treats that call as not
     * connected; the outcome of the attempt arrives later in the state listener.
     */
    private boolean startConnection() {
        if(mBillingClient==null){
            Log.e(TAG, mTag + ", startConnection, BillingClient is null");
        }else {
            Log.d(TAG, mTag + ", startConnection...");
            // Each call made while the client is not ready calls startConnection on it again with
            // a new state listener.
            if (!mBillingClient.isReady()) {
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        // Only reports the disconnect; no reconnect happens here, and the next
                        // startConnection call from any method tries again.
                        Log.w(TAG, mTag + ", startConnection, onBillingServiceDisconnected");
                        if (mMufGoogleBillingListener != null) {
                            mMufGoogleBillingListener.onBillingServiceDisconnected();
                        }
                    }

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            Log.d(TAG, mTag + ", startConnection, BillingClient setup succeeded");
                            if (mMufGoogleBillingListener != null) {
                                mMufGoogleBillingListener.onSetupSuccess();
                            }
                            // Refreshes product details and owned purchases after each successful
                            // setup, which is how queries skipped while the client was not ready
                            // get carried out.
                            queryInventory();
                        } else {
                            String debugMessage = billingResult.getDebugMessage();
                            // Replaced with an empty string so the log line and onSetupFailed
                            // never receive null.
                            if (debugMessage == null) {
                                debugMessage = "";
                            }
                            Log.w(TAG, mTag + ", startConnection, BillingClient setup failed, code: " + responseCode +
                                    ", message: " + debugMessage);
                            if (mMufGoogleBillingListener != null) {
                                mMufGoogleBillingListener.onSetupFailed(debugMessage);
                            }
                        }
                    }
                });
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first product id of the purchase decides the path. Subscriptions are not consumed;
     * the listener gets onConsumeSuccess with the token at once. In-app items are consumed
     * asynchronously, and the result goes to a new MufConsumeProductListener.
     */
    public void comsumeProduct(Purchase purchase){
        if(purchase == null){
            Log.e(TAG, mTag + ", comsumeProduct, purchase is null");
            return;
        }
        if(mBillingClient==null){
            Log.e(TAG,mTag +  ", comsumeProduct, BillingClient is null");
            if(mMufGoogleBillingListener!=null){
                mMufGoogleBillingListener.onError(GoogleBillingTag.COMSUME, "BillingClient is nil");
            }
        }else{
            String sku = purchase.getSkus().get(0);
            boolean isSubs = IsSubscription(sku);
            //判断是幂等性订阅，还是消耗性商品
            Log.d(TAG, mTag + ", comsumeProduct, sku: " + sku + ", isSubs: " + isSubs + ", signature: " + purchase.getSignature());
            if(isSubs){
                if(mMufGoogleBillingListener!=null){
                    mMufGoogleBillingListener.onConsumeSuccess(purchase.getPurchaseToken());
                }
            }else{
                // False here also covers a connection that was just started, so the consume is not
                // retried; the caller gets the not-connected error and has to call again after
                // setup succeeds.
                if(startConnection()) {
                    ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    mBillingClient.consumeAsync(params, new MufConsumeProductListener());
                }else{
                    Log.e(TAG, mTag + ", comsumeProduct, startConnection failed");
                    if(mMufGoogleBillingListener!=null){
                        mMufGoogleBillingListener.onError(GoogleBillingTag.COMSUME, "BillingClient is not connected");
                    }
                }
            }
        }
    }
    /**
     * Derives the account id and profile id for the billing flow from developerPayload, then
     * launches the flow. The purchase outcome arrives through the purchase update listener given
     * to the client, not from this method.
     */
    public void purchase(Activity activity,SkuDetails detail,String developerPayload){
        if(mBillingClient==null){
            Log.e(TAG, mTag + ", purchase, BillingClient is null");
            if(mMufGoogleBillingListener!=null){
                mMufGoogleBillingListener.onError(GoogleBillingTag.PURCHASE, "BillingClient is nil");
            }
            return;
        }
        boolean isready= startConnection();
        if (isready) {
            String obfuscatedAccountId = "";
            String obfuscatedProfileId = "";
            try {
                JSONObject jsonObj = new JSONObject(developerPayload);
                // Example: {"zone_id":"3","account_id":"77","flow_id":"f","s":"9"} gives account
                // id 3_77 and profile id f_9. Valid JSON lacking zone_id or account_id uses the
                // raw payload as the account id; JSON lacking flow_id or s leaves the profile id
                // empty.
                if (jsonObj.has("zone_id") && jsonObj.has("account_id")) {
                    obfuscatedAccountId = String.join(
                        "_",
                        jsonObj.getString("zone_id"),
                        jsonObj.getString("account_id")
                    );
                }
                else {
                    obfuscatedAccountId = developerPayload;
                }
                if (jsonObj.has("flow_id") && jsonObj.has("s")) {
                    obfuscatedProfileId = String.join(
                        "_",
                        jsonObj.getString("flow_id"),
                        jsonObj.getString("s")
                    );
                }
            }
            catch (Exception e) {
                Log.e(TAG, mTag + ", purchase, parse devLoad json error, use the old method.  " + e.toString());
                // Not JSON: split the raw payload across the account id and profile id fields,
                // sending nothing if it is 120 characters or longer.
                if (developerPayload.length() >= 120 ) {
                    obfuscatedAccountId = "";
                    obfuscatedProfileId = "";
                }
                else if (developerPayload.length() >= 64) {
                    // Example: a 100-character payload gives its first 60 characters as the
                    // account id and characters 60 to 99 as the profile id; a 64-character payload
                    // leaves 4 for the profile id.
                    obfuscatedAccountId = developerPayload.substring(0, 60);
                    // Remainder after the first 60 characters, at most 60 characters
                    int profileIdLength = ((developerPayload.length() - obfuscatedAccountId.length()) >= obfuscatedAccountId.length() ? obfuscatedAccountId.length() : (developerPayload.length() - obfuscatedAccountId.length()));
                    obfuscatedProfileId = developerPayload.substring(60, 60 + profileIdLength);
                }
                else {
                    // Below 64 characters, e.g. 63, the whole payload becomes the account id.
                    obfuscatedAccountId = developerPayload;
                    obfuscatedProfileId = "";
                }
            }

            Log.d(TAG, mTag + ", purchase, sku: " + detail.getSku());
            Log.d(TAG, mTag + ", purchase, obfuscated accountid: " + obfuscatedAccountId);
            Log.d(TAG, mTag + ", purchase, obfuscated profileid: " + obfuscatedProfileId);
            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(detail)
                    .setObfuscatedAccountId(obfuscatedAccountId)
                    .setObfuscatedProfileId(obfuscatedProfileId)
                    .build();
            // Opens the purchase screen; the BillingResult it returns is not checked here.
            mBillingClient.launchBillingFlow(activity, purchaseParams);
        }else{
            Log.e(TAG, mTag + ", purchase, startConnection failed");
            if(mMufGoogleBillingListener!=null){
                mMufGoogleBillingListener.onError(GoogleBillingTag.PURCHASE, "BillingClient is not connected");
            }
        }
    }


    /**
     * False when no client has been built; otherwise true only for an OK response to the
     * subscriptions feature check. The check runs a second time just to put its code in the log
     * line, which uses a different log tag.
     */
    public boolean isSubscriptionSupport() {
        boolean isFeatureSupported = false;
        if (mBillingClient != null) {
            BillingResult billingClientResponseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
            if (billingClientResponseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                isFeatureSupported = true;
            }
            Log.d("PaymentManager", "isSubscriptionSupport() =" + isFeatureSupported + " code =" + mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode());
        }
        return isFeatureSupported;
    }

}
