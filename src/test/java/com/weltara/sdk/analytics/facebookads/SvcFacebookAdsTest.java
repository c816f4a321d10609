/*
 * Checks that ShareFacebookAds.init picks an app id and honours the Enabled switch, and that
 * trackEvent sends Purchase-typed events to the purchase log and all other events to the event
 * log. setUp clears the singleton field and the static lists kept by FacebookSdk and
 * AppEventsLogger before each test, so every test starts uninitialised with nothing recorded.
 */
package com.weltara.sdk.analytics.facebookads;

import static com.weltara.sdk.SvcMaps.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SvcFacebookAdsTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Nulls the private static mInstance by reflection, so an instance initialised by an
        // earlier test cannot carry over into this one.
        Field f = ShareFacebookAds.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
        FacebookSdk.reset();
        AppEventsLogger.events.clear();
        AppEventsLogger.purchases.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void initAndTrackEvents() {
        ShareFacebookAds ads = ShareFacebookAds.getInstance();
        // Both id keys are given, and the assertion below expects "app_id" to win over "AppId".
        ads.init(activity, map("app_id", "111", "AppId", "222"));
        assertEquals("111", FacebookSdk.getApplicationId());
        assertTrue(FacebookSdk.isInitialized());

        ads.trackEvent("buy", map("type", "Purchase", "value", "1.5", "currencyCode", "USD"));
        // The second purchase has an unknown currency code, and the size check expects it to be
        // dropped, leaving only the USD purchase of 1.5.
        ads.trackEvent("buy", map("type", "Purchase", "value", "2", "currencyCode", "??"));
        assertEquals(1, AppEventsLogger.purchases.size());
        assertEquals(BigDecimal.valueOf(1.5), AppEventsLogger.purchases.get(0).amount);
        assertEquals("USD", AppEventsLogger.purchases.get(0).currency.getCurrencyCode());

        // Non-string values are expected to be turned into strings, so the integer 3 comes back as
        // "3" from the bundle.
        ads.trackEvent("level", map("level", 3, "type", "Up"));
        // Null parameters are passed on as a null bundle, not an empty one, and an empty event
        // name logs nothing, which leaves two events.
        ads.trackEvent("open", null);
        ads.trackEvent("", null);
        assertEquals(2, AppEventsLogger.events.size());
        assertEquals("level", AppEventsLogger.events.get(0).eventName);
        assertEquals("3", AppEventsLogger.events.get(0).parameters.getString("level"));
        assertEquals("Up", AppEventsLogger.events.get(0).parameters.getString("type"));
        assertEquals("open", AppEventsLogger.events.get(1).eventName);
        assertNull(AppEventsLogger.events.get(1).parameters);
    }

    @Test
    public void initSwitchesAndAppIdFallback() {
        // Enabled "0", Enabled "false", a missing app id and an empty map each leave the SDK
        // uninitialised, whether they go to a new object or to the singleton, so the later
        // trackEvent records nothing.
        new ShareFacebookAds().init(activity, map("Enabled", "0", "app_id", "111"));
        new ShareFacebookAds().init(activity, map("Enabled", "false", "app_id", "111"));
        new ShareFacebookAds().init(activity, map("Enabled", "1"));
        ShareFacebookAds.getInstance().init(activity, new HashMap<String, Object>());
        assertFalse(FacebookSdk.isInitialized());
        ShareFacebookAds.getInstance().trackEvent("open", null);
        assertTrue(AppEventsLogger.events.isEmpty());

        // Capitalised "False" does not disable, unlike lowercase "false" above, and with no
        // "app_id" present the "AppId" value is used.
        ShareFacebookAds.getInstance().init(activity, map("Enabled", "False", "AppId", "222"));
        assertEquals("222", FacebookSdk.getApplicationId());
        ShareFacebookAds.getInstance().trackEvent("open", null);
        assertEquals(1, AppEventsLogger.events.size());
    }
}
