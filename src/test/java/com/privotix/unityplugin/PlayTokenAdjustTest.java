/*
 * Checks how the push token in MyFirebaseInstanceIdService's static state is fetched, handed to
 * waiting callbacks and passed through AdjustSDK to Adjust. setUp clears those statics and resets
 * Adjust, so each test starts with no token, no callback and no context. A token set before
 * AdjustInit is held and applied at init. A token set after init goes straight to Adjust.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.Adjust;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class PlayTokenAdjustTest {
    private MobaGameUnityActivity activity;

    @Before
    public void setUp() throws Exception {
        // getTokenWithTimeout returns "" only while no token is stored, which the second test
        // relies on, so a token left by an earlier test must be cleared.
        ReflectionHelpers.setStaticField(MyFirebaseInstanceIdService.class, "mToken", "");
        ReflectionHelpers.setStaticField(MyFirebaseInstanceIdService.class, "mTokenRefreshedCallback", null);
        ReflectionHelpers.setStaticField(AdjustSDK.class, "CurrentContext", null);
        ReflectionHelpers.setStaticField(AdjustSDK.class, "PushToken", null);
        Adjust.reset();
        activity = PlayHost.unityActivity();
    }

    @Test
    public void tokenFromUnityThreadReachesAdjustAfterInit() throws Exception {
        // getToken runs on its own thread while this thread runs the main looper in 10 ms steps,
        // so a lookup that completes on the looper can finish and unblock it.
        FutureTask<String> get = new FutureTask<>(MyFirebaseInstanceIdService::getToken);
        new Thread(get).start();
        while (!get.isDone()) {
            PlayHost.idle(10);
        }
        String token = get.get();
        assertTrue(token.matches("\\w{32}"));

        AdjustSDK.SetPushToken(token);
        // Before AdjustInit the token is only held by AdjustSDK, so Adjust has none yet.
        assertNull(Adjust.getPushToken());
        AdjustSDK.AdjustInit(activity);
        assertEquals(token, Adjust.getPushToken());
    }

    @Test
    public void lateTokenNotifiesTheLastCallbackOnce() {
        List<String> first = new ArrayList<>(), last = new ArrayList<>();
        // With no stored token each call returns "" after its 20 ms wait. The second callback
        // replaces the first, so when the lookup completes only `last` receives "onComplete:" plus
        // the token, once.
        assertEquals("", MyFirebaseInstanceIdService.getTokenWithTimeout(20, (from, token) -> first.add(from + ":" + token)));
        assertEquals("", MyFirebaseInstanceIdService.getTokenWithTimeout(20, (from, token) -> last.add(from + ":" + token)));
        PlayHost.idle(0);
        String token = MyFirebaseInstanceIdService.getTokenWithTimeout(20, (from, t) -> first.add(t));
        assertEquals(0, first.size());
        assertEquals(List.of("onComplete:" + token), last);

        // An empty token leaves the stored one in place; a non-empty one replaces it.
        MyFirebaseInstanceIdService.setToken("");
        assertEquals(token, MyFirebaseInstanceIdService.getToken());
        MyFirebaseInstanceIdService.setToken("pushed");
        assertEquals("pushed", MyFirebaseInstanceIdService.getToken());
    }

    @Test
    public void adjustGetsTheTokenWhenInitComesFirst() {
        AdjustSDK.AdjustInit(activity);
        // An empty token is not passed on to Adjust.
        AdjustSDK.SetPushToken("");
        assertNull(Adjust.getPushToken());
        AdjustSDK.SetPushToken("fcm");
        assertEquals("fcm", Adjust.getPushToken());
    }
}
