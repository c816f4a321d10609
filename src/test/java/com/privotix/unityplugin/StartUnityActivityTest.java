/*
 * Builds MobaGameUnityActivity from the intent the launcher sends and checks its own rules. It
 * finishes at once unless the extraction marker exists for the archive it expects. Once running,
 * it shows the splash until C# stops it, builds the Unity command line from the Android version,
 * hands out deep links once, and forwards configuration changes, activity results and permission
 * results. Tags 3000 and 6000 in a new intent end it; 3000 also kills the process after a short
 * delay.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.weltara.sdk.Utile;
import com.weltara.sdk.activityEvents.ActivityEventListener;
import com.weltara.sdk.activityEvents.IOnActivityResult;
import com.weltara.sdk.activityEvents.IOnRequestPermissionsResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StartUnityActivityTest extends StartBase {

    /** MobaGameUnityActivity built from the intent that the launcher sends. */
    private ActivityController<MobaGameUnityActivity> unity() throws Exception {
        // started() takes the launcher's Unity intent off the queue, so each test launches first
        // to have one to take.
        return Robolectric.buildActivity(MobaGameUnityActivity.class, started(MobaGameUnityActivity.class));
    }

    @Test
    public void refusesToStartBeforeExtraction() throws Exception {
        launchWithoutArchive(launchIntent());
        Intent intent = started(MobaGameUnityActivity.class);
        // Set back to Resources.dat, the Unity activity expects an extraction that a launch
        // without archive never did; only the marker file lets it stay.
        archive("Resources.dat", "Resources.dat");
        assertTrue(Robolectric.buildActivity(MobaGameUnityActivity.class, intent).create().get().isFinishing());
        assertTrue(assets("_extractor_2019_").createNewFile());
        assertFalse(Robolectric.buildActivity(MobaGameUnityActivity.class, intent).create().get().isFinishing());
    }

    @Test
    public void startsWithSplashCommandLineAndDeepLink() throws Exception {
        launchWithoutArchive(launchIntent());
        ActivityController<MobaGameUnityActivity> c = unity().create();
        MobaGameUnityActivity a = c.get();
        assertFalse(a.isFinishing());
        assertEquals("no il2cpp library: the Mono path", 0, MobaGameUnityActivity.setupIL2CPP());
        assertEquals("-force-gles30 -logfile example.log", a.unityCommandLine);
        View splash = a.findViewById(R.id.my_relative_layout_id);
        assertEquals(View.VISIBLE, splash.getVisibility());
        MobaGameUnityActivity.StopSplashScreenFromCSharp();
        assertEquals(View.INVISIBLE, splash.getVisibility());

        c.newIntent(new Intent().setData(Uri.parse("moba://data")));
        assertEquals("moba://data", MobaGameUnityActivity.getDeepLinkURI());
        assertEquals("", MobaGameUnityActivity.getDeepLinkURI());

        // SDK_INT is static, so it is restored in finally; at 29 the command line gains
        // -systemallocator.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            launchWithoutArchive(launchIntent());
            assertEquals("-force-gles30 -systemallocator -logfile example.log", unity().create().get().unityCommandLine);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void configurationChangeAndResultsReachTheirReceivers() throws Exception {
        launchWithoutArchive(launchIntent());
        ActivityController<MobaGameUnityActivity> c = unity().setup();
        Configuration config = new Configuration(c.get().getResources().getConfiguration());
        config.screenWidthDp = 640;
        config.screenHeightDp = 360;
        c.configurationChange(config);
        float density = c.get().getResources().getDisplayMetrics().density;
        // The scene refresh gets the new size in pixels, dp times density rounded: 640 dp at
        // density 2 gives 1280.
        assertEquals("MONOGameObject.RefreshScene(" + Math.round(640 * density) + "," + Math.round(360 * density) + ")",
                UnityPlayer.messages.get(UnityPlayer.messages.size() - 1).toString());

        List<Object> got = new ArrayList<>();
        // Registered first, so its exception must neither stop the next listener nor escape
        // onActivityResult.
        IOnActivityResult failing = (request, result, data) -> {
            throw new IllegalStateException("listener fails");
        };
        IOnActivityResult result = (request, code, data) -> got.add(request + ":" + code);
        IOnRequestPermissionsResult permission = (request, permissions, grants) -> got.add(request + ":" + permissions[0]);
        ActivityEventListener.RegisterOnActivityResult(failing);
        ActivityEventListener.RegisterOnActivityResult(result);
        ActivityEventListener.GetOnRequestPermissionsResults().add(permission);
        try {
            c.get().onActivityResult(7, Activity.RESULT_OK, null);
            c.get().onRequestPermissionsResult(8, new String[] {"android.permission.CAMERA"}, new int[] {0});
        } finally {
            // The listener lists are static, so these are removed even when a call throws.
            ActivityEventListener.GetOnActivityResults().removeAll(Arrays.asList(failing, result));
            ActivityEventListener.GetOnRequestPermissionsResults().remove(permission);
        }
        assertEquals(Arrays.asList("7:" + Activity.RESULT_OK, "8:android.permission.CAMERA"), got);
    }

    @Test
    public void tag3000RestartsAndTag6000Ends() throws Exception {
        launchWithoutArchive(launchIntent());
        ActivityController<MobaGameUnityActivity> c = unity().setup();
        c.newIntent(new Intent().putExtra(TAG, 3000));
        // Tag 3000 clears the bundle tag at once, but the finish and the process kill come only
        // after 10 ms of looper time.
        assertEquals("tag reset at once", 0, Utile.GetBuddleTag(c.get()));
        assertFalse(c.get().isFinishing());
        idle(10);
        assertTrue(c.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        launchWithoutArchive(launchIntent());
        c = unity().setup();
        c.newIntent(new Intent().putExtra(TAG, 6000));
        assertTrue(c.get().isFinishing());
    }
}
