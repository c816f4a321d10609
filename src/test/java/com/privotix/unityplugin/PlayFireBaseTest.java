/*
 * Tests FireBase's analytics wrapper on the game activity. setUp uses reflection to clear
 * FireBase's static analytics instance, its cached app instance id and its request-in-progress
 * flag. It also clears FirebaseAnalytics's recorded events and forced failure, so each test starts
 * before init. App instance id answers reach Unity as messages read through PlayHost.sent.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayFireBaseTest {
    private MobaGameUnityActivity activity;

    @Before
    public void setUp() throws Exception {
        // These statics live for the whole JVM; a cached id left by one test would skip the
        // request path in the next.
        ReflectionHelpers.setStaticField(FireBase.class, "mFirebaseAnalytics", null);
        ReflectionHelpers.setStaticField(FireBase.class, "mAppInstanceId", null);
        ReflectionHelpers.setStaticField(FireBase.class, "mAppInstanceIdGetting", false);
        FirebaseAnalytics.events.clear();
        FirebaseAnalytics.appInstanceIdFailure = null;
        activity = PlayHost.unityActivity();
    }

    @Test
    public void appInstanceIdComesOnceThenFromTheCache() {
        FireBase.FireBaseInit(activity);
        FirebaseAnalytics.appInstanceIdFailure = new IllegalStateException("no network");
        FireBase.FireBaseGetAppInstanceId("Fb");
        PlayHost.idle(0);
        FirebaseAnalytics.appInstanceIdFailure = null;
        // The failed request also cleared the in-progress flag, or the next call would be dropped
        // as well.
        assertEquals(Collections.emptyList(), PlayHost.sent()); // failed: the next call asks again
        FireBase.FireBaseGetAppInstanceId("Fb");
        FireBase.FireBaseGetAppInstanceId("Fb"); // dropped: the first request is still running
        PlayHost.idle(0);
        List<String> sent = PlayHost.sent();
        assertEquals(1, sent.size());
        // One success message carries a 32-character id.
        assertTrue(sent.get(0).matches("Fb\\.OnFireBaseGetAppInstanceIdSuccess\\(\\w{32}\\)"));

        FireBase.FireBaseGetAppInstanceId("Fb");
        // With the id cached, the answer is sent at once without running the looper and repeats
        // the first one.
        assertEquals(sent, PlayHost.sent());
    }

    @Test
    public void logEventTakesBodyTypeAndValue() {
        HashMap<String, Object> params = new HashMap<>();
        FireBase.FirebaseSetlogEvent(params); // before init: nothing is logged
        // Before init, asking for the id sends nothing, as the empty message check below shows.
        FireBase.FireBaseGetAppInstanceId("Fb");
        FireBase.FireBaseInit(activity);
        params.put("body", "level_up");
        params.put("type", "pve");
        FireBase.FirebaseSetlogEvent(params);
        FireBase.FirebaseSetlogEvent(new HashMap<>(Collections.singletonMap("body", "open")));
        FireBase.FirebaseSetlogEvent(new HashMap<>(Collections.singletonMap("value", (Object) 3))); // not a String: dropped
        PlayHost.idle(0);

        assertEquals(Collections.emptyList(), PlayHost.sent());
        assertEquals(2, FirebaseAnalytics.events.size());
        FirebaseAnalytics.Event first = FirebaseAnalytics.events.get(0), second = FirebaseAnalytics.events.get(1);
        // A missing type or value is logged as an empty string.
        assertEquals(Arrays.asList("level_up", "pve", ""), Arrays.asList(first.name, first.params.getString("type"), first.params.getString("value")));
        assertEquals(Arrays.asList("open", "", ""), Arrays.asList(second.name, second.params.getString("type"), second.params.getString("value")));
        // GetValue gives "" for null, for empty and for any other input shown.
        assertEquals(Arrays.asList("", "", ""), Arrays.asList(FireBase.GetValue(null), FireBase.GetValue(""), FireBase.GetValue("any")));
    }
}
