/*
 * Tests how DeviceInformation collects device values on its own worker thread after Init, and what
 * it answers before that work finishes. reset clears the static init flag, the collected
 * parameters and the stored context, both before and after each test, so the one-time Init can run
 * again. waitFinished polls IsFinished, because the worker's timing is not controlled by
 * Robolectric's looper.
 */
package com.weltara.sdk;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceInformationFlowTest {

    @Before
    @After
    public void reset() {
        // mIsInited guards against a second Init, so it has to be cleared before each test can
        // start a new worker.
        ReflectionHelpers.setStaticField(DeviceInformation.class, "mIsInited", false);
        DeviceInformation.SetParams(null);
        DeviceInformation.mStaticContext = null;
    }

    private static void waitFinished() throws Exception {
        // The loop polls at most 500 times with 10 ms between checks, about 5 seconds, then fails
        // if the worker has not finished.
        for (int i = 0; i < 500 && !DeviceInformation.IsFinished(); i++) {
            Thread.sleep(10);
        }
        assertTrue(DeviceInformation.IsFinished());
    }

    @Test
    public void initCollectsOnItsThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceInformation.Init(activity.getApplicationContext(), activity);
        waitFinished();
        assertEquals(Build.BRAND, DeviceInformation.GetParams("brand"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), DeviceInformation.GetParams("sdk_int"));
        assertEquals("0", DeviceInformation.GetParams("root"));
        // An unknown key, an empty key and a null key all answer an empty string rather than null.
        assertEquals("", DeviceInformation.GetParams("no_such_key"));
        assertEquals("", DeviceInformation.GetParams(""));
        assertEquals("", DeviceInformation.GetParams(null));
        // LazyGetAll joins key=value pairs with '&'. Eight pairs are expected once collection is
        // done.
        List<String> pairs = Arrays.asList(DeviceInformation.LazyGetAll().split("&"));
        assertEquals(8, pairs.size());
        assertTrue(pairs.contains("model=" + Build.MODEL));
    }

    @Test
    public void answersEmptyBeforeInitAndUntilThreadFinishes() throws Exception {
        assertFalse(DeviceInformation.IsFinished());
        assertEquals("", DeviceInformation.GetParams("brand"));
        assertEquals("", DeviceInformation.LazyGetAll());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceInformation.Init(activity, activity);
        waitFinished();
        // Clearing the parameters after a finished run shows whether the second Init collects them
        // again.
        DeviceInformation.SetParams(null);
        Activity second = Robolectric.buildActivity(Activity.class).get();
        DeviceInformation.Init(activity, second);
        // The pause gives any new worker time to run, so the empty answers below show that none
        // was started.
        Thread.sleep(200);
        // A second Init still replaces the stored context, but because the init flag is set,
        // IsFinished stays false and nothing is collected.
        assertSame(second, DeviceInformation.mStaticContext);
        assertFalse("a second Init starts no worker", DeviceInformation.IsFinished());
        assertEquals("", DeviceInformation.GetParams("brand"));
        assertEquals("", DeviceInformation.LazyGetAll());
    }
}
