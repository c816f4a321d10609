/*
 * Tests UnityHelper.SafeUnitySendMessage against a UnityPlayer that records each sent message as
 * text in a static list. tearDown clears the current activity and that list, so tests stay
 * independent.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.*;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeviceUnityHelperTest {

    @After
    public void tearDown() {
        UnityPlayer.currentActivity = null;
        UnityPlayer.messages.clear();
    }

    @Test
    public void sendsToUnityWithNullParamAsEmpty() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.messages.clear();
        assertTrue(UnityHelper.SafeUnitySendMessage("Obj", "Fn", "p"));
        assertTrue(UnityHelper.SafeUnitySendMessage("Obj", "Fn", null));
        // A null parameter is sent as empty text, hence Obj.Fn() for the second message.
        assertEquals("[Obj.Fn(p), Obj.Fn()]", UnityPlayer.messages.toString());
    }

    @Test
    public void refusesEmptyTargetsAndDeadActivity() {
        UnityPlayer.currentActivity = null;
        UnityPlayer.messages.clear();
        // Each refusal answers false and sends nothing: no activity, a null or empty object or
        // method name, a finishing activity, and a destroyed one. The final check confirms the
        // list stayed empty.
        assertFalse("no activity", UnityHelper.SafeUnitySendMessage("Obj", "Fn", "p"));
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = controller.get();
        assertFalse(UnityHelper.SafeUnitySendMessage(null, "Fn", "p"));
        assertFalse(UnityHelper.SafeUnitySendMessage("", "Fn", "p"));
        assertFalse(UnityHelper.SafeUnitySendMessage("Obj", null, "p"));
        assertFalse(UnityHelper.SafeUnitySendMessage("Obj", "", "p"));
        controller.get().finish();
        assertFalse("finishing", UnityHelper.SafeUnitySendMessage("Obj", "Fn", "p"));
        // pause, stop and destroy walk the activity through to the end of its lifecycle.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy().get();
        assertFalse("destroyed", UnityHelper.SafeUnitySendMessage("Obj", "Fn", "p"));
        assertTrue(UnityPlayer.messages.isEmpty());
    }
}
