/*
 * Exercises GoogleBillingManager against a BillingClient whose products, purchases and last flow
 * parameters are static and cleared by reset, with PlayHost supplying the activity and running
 * queued callbacks through idle. The manager is a shared singleton, so setUp clears its client and
 * SKU lists before every test. The listener turns each callback into a string in the heard list,
 * and heard() drains that list so each assertion sees only the events since the last drain. The
 * tests cover the order of setup and queries, how a payload becomes account and profile ids,
 * consume results, and the errors reported when there is no client or no connection.
 */
package com.weltara.iab;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.privotix.unityplugin.MobaGameUnityActivity;
import com.privotix.unityplugin.PlayHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayBillingTest {
    /**
     * The same instance is used by every test, so any state it holds carries over unless setUp
     * clears it.
     */
    private final GoogleBillingManager manager = GoogleBillingManager.getInstance();
    /**
     * Callback events are kept in arrival order. An error and a purchase success can both start
     * with "purchase:", and only the text after the colon tells them apart.
     */
    private final List<String> heard = new ArrayList<>();
    private MobaGameUnityActivity activity;
    private SkuDetails gem;
    private Purchase gemPaid, vipPaid;

    @Before
    public void setUp() throws Exception {
        BillingClient.reset();
        // Clearing the client field through reflection returns the manager to its no-client state,
        // which errorsWithNoClientOrNoConnection expects to be reported as "BillingClient is nil".
        ReflectionHelpers.setField(manager, "mBillingClient", null);
        // build() adds SKUs on every run, so without these clears the lists would grow from one
        // test to the next.
        manager.mSkuList.clear();
        manager.mSubscriptionList.clear();
        manager.SetMufGoogleBillingListener(new MufGoogleBillingListener() {
            public void onSetupSuccess() { heard.add("setup"); }
            public void onSetupFailed(String message) { heard.add("setupFailed"); }
            public void onBillingServiceDisconnected() { heard.add("disconnected"); }
            public void onSkuDetailsSuccess(List<SkuDetails> details) { details.forEach(d -> heard.add("sku:" + d.getSku())); }
            public void onQueryPurchaseStart(boolean subs) { heard.add("start:" + subs); }
            public void onPurchaseSuccess(Purchase purchase) { heard.add("purchase:" + purchase.getPurchaseToken()); }
            public void onQueryPurchaseEnd(boolean subs) { heard.add("end:" + subs); }
            public void onConsumeSuccess(String token) { heard.add("consumed:" + token); }
            // An error becomes the tag text, a colon and the message, for example
            // "purchase:BillingClient is nil" or "comsume:code: 8, ...".
            public void onError(GoogleBillingManager.GoogleBillingTag tag, String message) { heard.add(tag.TAG + ":" + message); }
        });
        gem = new SkuDetails("{\"productId\":\"gem\",\"type\":\"inapp\"}");
        gemPaid = new Purchase("{\"productId\":\"gem\",\"purchaseToken\":\"t-gem\"}", "sig");
        // gemPaid uses the single "productId" JSON form and vipPaid uses the "productIds" array
        // form, so both purchase shapes pass through the manager.
        vipPaid = new Purchase("{\"productIds\":[\"vip\"],\"purchaseToken\":\"t-vip\"}", "sig");
        activity = PlayHost.unityActivity();
    }

    @After
    public void tearDown() {
        BillingClient.reset();
    }

    /**
     * Only gem is registered as a product. "gem" is added twice as a SKU, yet the first test
     * expects a single "sku:gem", so the duplicate is reported once. idle(0) runs the queued setup
     * and query callbacks.
     */
    private void build() {
        BillingClient.addProduct(gem);
        manager.AddSku("gem");
        manager.AddSku("gem");
        manager.AddSubscription("vip");
        manager.build(activity);
        PlayHost.idle(0);
    }

    private List<String> heard() {
        List<String> out = new ArrayList<>(heard);
        heard.clear();
        return out;
    }

    @Test
    public void buildSetsUpThenQueriesSkusAndPurchases() throws Exception {
        BillingClient.addProduct(new SkuDetails("{\"productId\":\"vip\",\"type\":\"subs\"}"));
        BillingClient.addPurchase(BillingClient.SkuType.INAPP, gemPaid);
        build();
        // The expected order is setup, then SKU details, then the inapp purchase query (false)
        // with one purchase event per owned purchase, then the subscription query (true), which
        // here owns nothing.
        assertEquals(List.of("setup", "sku:gem", "sku:vip", "start:false", "purchase:t-gem", "end:false", "start:true", "end:true"), heard());
    }

    @Test
    public void purchaseSendsIdsForEachPayloadForm() {
        build();
        heard();
        // The string is 100 characters long: the first 60 are x and the last 40 are y, so a split
        // at 60 can be checked.
        String long100 = "x".repeat(60) + "y".repeat(40);
        // Each row holds the payload, the expected account id and the expected profile id. Full
        // JSON gives zone_id_account_id ("3_77") and flow_id_s ("9_2"). JSON without those keys,
        // or a plain string, is passed whole as the account id. 100 characters split into 60 and
        // 40. 120 characters give two empty ids.
        String[][] forms = {
                {"{\"zone_id\":\"3\",\"account_id\":\"77\",\"flow_id\":\"9\",\"s\":\"2\"}", "3_77", "9_2"},
                {"{\"zone_id\":\"3\",\"flow_id\":\"9\"}", "{\"zone_id\":\"3\",\"flow_id\":\"9\"}", ""},
                {"acct-1", "acct-1", ""},
                {long100, "x".repeat(60), "y".repeat(40)},
                {"z".repeat(120), "", ""}};
        for (String[] form : forms) {
            manager.purchase(activity, gem, form[0]);
            BillingFlowParams params = BillingClient.getLastBillingFlowParams();
            // The payload is the assertion message, so a failure names the row that broke.
            assertEquals(form[0], List.of(form[1], form[2]), List.of(params.getObfuscatedAccountId(), params.getObfuscatedProfileId()));
        }
        PlayHost.idle(0);
        // No purchase was registered, so the first event from the five flows is the "not paid"
        // error with code 1.
        assertEquals("purchase:code: 1, message: not paid", heard().get(0));
        // Once gemPaid is registered, the next flow reports success with its token and nothing
        // else.
        BillingClient.addPurchase(BillingClient.SkuType.INAPP, gemPaid);
        manager.purchase(activity, gem, "acct-1");
        PlayHost.idle(0);
        assertEquals(List.of("purchase:t-gem"), heard());
    }

    @Test
    public void consumeAndSubscriptionReportedConsumed() {
        BillingClient.addPurchase(BillingClient.SkuType.INAPP, gemPaid);
        BillingClient.addPurchase(BillingClient.SkuType.SUBS, vipPaid);
        build();
        heard();
        manager.comsumeProduct(gemPaid);
        // t-vip is expected before t-gem even though gemPaid is consumed first. Both results
        // appear only after the idle below.
        manager.comsumeProduct(vipPaid);
        PlayHost.idle(0);
        // Consuming the same token again fails with code 8, so a successful consume removed the
        // inapp purchase.
        manager.comsumeProduct(gemPaid);
        PlayHost.idle(0);
        // After the consume, the inapp query finds nothing, but the subscription vip is still
        // owned, so consuming a subscription only reports it and does not remove it.
        manager.queryPurchases();
        PlayHost.idle(0);
        assertEquals(List.of("consumed:t-vip", "consumed:t-gem", "comsume:code: 8, message: no purchase with this token",
                "start:false", "end:false", "start:true", "purchase:t-vip", "end:true"), heard());
    }

    @Test
    public void errorsWithNoClientOrNoConnection() {
        // With no client, purchase and consume each report "BillingClient is nil". Consuming null
        // and querying inventory add nothing to heard.
        manager.purchase(activity, gem, "acct-1");
        manager.comsumeProduct(gemPaid);
        manager.comsumeProduct(null);
        manager.queryInventory();
        assertEquals(false, manager.isSubscriptionSupport());
        // build without idle leaves a client that has not connected yet, so the next calls report
        // "not connected" and the setup callback is never heard.
        manager.build(activity); // connecting
        manager.purchase(activity, gem, "acct-1");
        manager.comsumeProduct(gemPaid);
        // Subscription support reads true as soon as a client exists, even before it connects.
        assertEquals(true, manager.isSubscriptionSupport());
        assertEquals(List.of("purchase:BillingClient is nil", "comsume:BillingClient is nil",
                "purchase:BillingClient is not connected", "comsume:BillingClient is not connected"), heard());
    }
}
