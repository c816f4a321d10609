/*
 * Exercises CrashlyticsManager with the Firebase backend. Type names are matched without regard to
 * case, a type is initialised only once, and user info and uncaught exceptions reach
 * FirebaseCrashlytics, whose public fields the assertions read. A notify listener is told of each
 * handled exception. setUp nulls both singletons by reflection, turns debug off, empties the
 * recorded user, keys and exceptions, and sets UnityPlayer.currentActivity. The last test checks
 * that walking the default handler chain ends even when a handler refers to itself.
 */
package com.weltara.sdk.crashlytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.unity3d.player.UnityPlayer;
import com.weltara.sdk.crashlytics.base.CrashlyticsBase;
import com.weltara.sdk.crashlytics.base.CrashlyticsType;
import com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil;
import com.weltara.sdk.crashlytics.firebase.MufFirebaseCrashlytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SvcCrashlyticsTest {
    /**
     * The assertions read this object's fields directly, so they rely on getInstance handing out
     * one shared instance that the code under test also reports to.
     */
    private final FirebaseCrashlytics firebase = FirebaseCrashlytics.getInstance();

    @Before
    public void setUp() throws Exception {
        // Both singletons are cleared, so each test builds its own manager and Firebase wrapper
        // from scratch.
        for (Class<?> c : new Class<?>[] {CrashlyticsManager.class, MufFirebaseCrashlytics.class}) {
            Field f = c.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        MufCrashlyticsUtil.setDebug(false);
        firebase.userId = null;
        firebase.customKeys.clear();
        firebase.recordedExceptions.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void firebaseReportsUserAndExceptions() {
        final List<String> notified = new ArrayList<>();
        CrashlyticsManager manager = CrashlyticsManager.getInstance();
        manager.setDebug(true);
        // Two inits that differ only in case. The log count below expects only the first to run an
        // init, so the second is treated as the same, already set-up type.
        manager.init("FIREBASE", "{\"key\":\"a\"}");
        manager.init("firebase", "{\"key\":\"b\"}");
        int inits = 0;
        // Counts the log lines captured by Robolectric under the wrapper's tag that start with
        // "init". Exactly one is expected.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MufFirebaseCrashlytics")) {
            inits += item.msg.startsWith("init") ? 1 : 0;
        }
        assertEquals(1, inits);
        assertTrue(manager.isAvailable("Firebase"));
        assertFalse(manager.isAvailable("bugly"));

        // userId becomes the user id and every other field becomes a custom key, which is why only
        // level=3 is left in the key map.
        manager.setUserInfo("{\"userId\":\"u1\",\"level\":3}");
        assertEquals("u1", firebase.userId);
        assertEquals("{level=3}", firebase.customKeys.toString());

        manager.setNotifyListener(new CrashlyticsBase.NotifyListener() {
            @Override
            public void onHandleException(CrashlyticsType type, HashMap<String, String> status) {
                notified.add(type + " " + status.get("thread") + " " + status.get("exception"));
            }

            @Override
            public void onHandleANR(CrashlyticsType type, HashMap<String, String> status) {
            }
        });
        RuntimeException boom = new RuntimeException("boom");
        // The thread is null, yet the notification names the current thread, so the manager is
        // expected to fall back to it.
        manager.sendUncaughtException(null, boom);
        assertEquals(1, firebase.recordedExceptions.size());
        // A reference check: the very exception object must be recorded, not a copy or a wrapper.
        assertTrue(firebase.recordedExceptions.get(0) == boom);
        // The type prints as lowercase "firebase", and the exception entry is the exception's
        // toString form.
        assertEquals("[firebase " + Thread.currentThread().getName() + " " + boom + "]", notified.toString());
    }

    @Test
    public void unknownTypeOrBadJsonInitialisesNothing() {
        CrashlyticsManager manager = CrashlyticsManager.getInstance();
        // None of these sets up a backend: an unsupported type, text that is not JSON, JSON
        // without a key, and an empty type.
        manager.init("bugly", "{\"key\":\"a\"}");
        manager.init("firebase", "not json");
        manager.init("firebase", "{}");
        manager.init("", "{\"key\":\"a\"}");
        assertFalse(manager.isAvailable("firebase"));

        // With no backend set up, user info and exceptions are expected to be dropped without any
        // error.
        manager.setUserInfo("{\"userId\":\"u1\"}");
        manager.sendUncaughtException(Thread.currentThread(), new RuntimeException("x"));
        assertNull(firebase.userId);
        assertTrue(firebase.recordedExceptions.isEmpty());
    }

    /**
     * The field points back at the handler itself, so a walk of the chain must notice the repeat
     * and stop rather than loop forever.
     */
    static class SelfHandler implements Thread.UncaughtExceptionHandler {
        final Thread.UncaughtExceptionHandler self = this;

        @Override
        public void uncaughtException(Thread t, Throwable e) {
        }
    }

    @Test
    public void handlerChainThatLoopsIsWalkedOnce() throws Exception {
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new SelfHandler());
        try {
            // The walk runs on a daemon thread so a loop cannot hang the run: join waits at most
            // 5000 ms, and a thread still alive after that fails the test.
            Thread walk = new Thread(CrashlyticsManager::printUncaughtExceptionHandlers);
            walk.setDaemon(true);
            walk.start();
            walk.join(5000);
            assertFalse(walk.isAlive());
        } finally {
            // Puts back the JVM-wide default handler so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }
}
