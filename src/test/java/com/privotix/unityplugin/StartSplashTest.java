/*
 * Creates MobaGameSplashActivity with the launcher's tag 400 and follows it on the simulated
 * looper. The first splash fades its layout out over 1500 ms, shows the next layout, starts
 * MobaGameUnityActivity with the same tag, and is finished by its timer thread. With the
 * running-splash flag cleared again, a second splash fades out in 500 ms. A third, created while
 * that flag is still set, shows no layout and forwards to Unity at once.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class StartSplashTest extends StartBase {

    /** Created as the launcher's SendTag2ActivityWithIntent starts it (tag 400). */
    private MobaGameSplashActivity splash() {
        Intent intent = new Intent(app, MobaGameSplashActivity.class).putExtra(TAG, 400);
        return Robolectric.buildActivity(MobaGameSplashActivity.class, intent).create().start().resume().get();
    }

    private static long fadeOut(MobaGameSplashActivity splash) {
        return ((Animation) ReflectionHelpers.getField(splash, "mAnimationFadeOut")).getDuration();
    }

    @Test
    public void splashThenNextSplashThenUnityWithTheLongFadeOutOnlyFirst() throws Exception {
        MobaGameSplashActivity first = splash();
        View view = first.findViewById(R.id.my_relative_layout_id);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(1500, fadeOut(first));
        idle(1100);
        assertEquals("faded out", View.INVISIBLE, view.getVisibility());
        assertNull(first.findViewById(R.id.my_next_relative_layout_id));
        // The next layout comes later, so await advances real and looper time together until it
        // appears.
        assertTrue(await(() -> first.findViewById(R.id.my_next_relative_layout_id) != null));
        Intent unity = started(MobaGameUnityActivity.class);
        assertEquals(400, unity.getIntExtra(TAG, 0));
        assertTrue(await(first::isFinishing)); // the timer thread finishes it just after the start

        // Cleared because the first splash leaves the flag set, which would make the next splash
        // forward at once.
        MobaGameMainActivity.SetRunningSplashValue(false);
        assertEquals(500, fadeOut(splash()));
        assertNotNull(started(MobaGameUnityActivity.class));

        // a splash that is already running forwards at once, without a splash screen
        MobaGameSplashActivity again = splash();
        assertNull(again.findViewById(R.id.my_relative_layout_id));
        assertNotNull(started(MobaGameUnityActivity.class));
    }
}
