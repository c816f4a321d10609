/*
 * Tests SocialShareManager, which builds share intents, starts them for a result from the activity
 * and reports the result to a Unity callback object. Its static share object, context and callback
 * name are cleared through reflection before each test, so the required Init-then-Setup order is
 * checked from a clean start. next() reads the next intent the shadow activity started for a
 * result, and it is null when nothing was started.
 */
package com.weltara.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.privotix.unityplugin.MobaGameUnityActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SvcShareTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The three static fields survive between tests and must be nulled, or a previous test's
        // Init and Setup would hide the calls-before-setup case.
        for (String name : new String[] {"mSocialShare", "mContext", "mGameObjectName"}) {
            Field f = SocialShareManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        // The marker file, and the directories above it, are created in the external files
        // directory before MobaGameUnityActivity is built.
        File marker = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "dragon2019/assets/_extractor_2019_");
        marker.getParentFile().mkdirs();
        marker.createNewFile();
        activity = Robolectric.buildActivity(MobaGameUnityActivity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        shadowOf(Looper.getMainLooper()).idle();
        // Messages produced while the activity started are dropped, so the tests count only share
        // results.
        UnityPlayer.messages.clear();
    }

    private ShadowActivity.IntentForResult next() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void shareTextAndResult() throws Exception {
        SocialShareManager.Init(activity);
        SocialShareManager.Setup();
        // SetCallback names the Unity object, so the result below goes to "Share.OnShareResult".
        SocialShareManager.SetCallback("Share");
        SocialShareManager.ShareText("com.chat", "T", "hello");
        ShadowActivity.IntentForResult started = next();
        assertEquals(Intent.ACTION_SEND, started.intent.getAction());
        assertEquals("com.chat", started.intent.getPackage());
        assertEquals("text/plain", started.intent.getType());
        assertEquals("hello", started.intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(SocialShare.REQUEST_CODE_SHARE, started.requestCode);

        // A RESULT_OK with no data intent is reported as JSON holding the share request code, the
        // result code and an empty data string.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(1, UnityPlayer.messages.size());
        assertEquals("Share.OnShareResult", UnityPlayer.messages.get(0).object + "." + UnityPlayer.messages.get(0).method);
        JSONObject result = new JSONObject(UnityPlayer.messages.get(0).text);
        assertEquals(SocialShare.REQUEST_CODE_SHARE, result.getInt("requestCode"));
        assertEquals(Activity.RESULT_OK, result.getInt("resultCode"));
        assertEquals("", result.getString("data"));
    }

    @Test
    public void shareImagesAndVideo() {
        SocialShareManager.Init(activity);
        SocialShareManager.Setup();
        SocialShareManager.ShareSingleImage("com.chat", "T", "c", "/sdcard/a.png");
        Intent intent = next().intent;
        assertEquals("image/*", intent.getType());
        assertEquals(Uri.parse("file:///sdcard/a.png"), intent.getParcelableExtra(Intent.EXTRA_STREAM));

        HashMap<String, Object> data = new HashMap<>();
        data.put("ImagePaths", "/a.png;;content://p/b.png;");
        SocialShareManager.ShareMultipleImage("com.chat", "T", "c", data);
        intent = next().intent;
        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
        assertEquals(Arrays.asList(Uri.parse("file:///a.png"), Uri.parse("content://p/b.png")),
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // With an empty package, the share is wrapped in a chooser and the inner intent has no
        // package.
        SocialShareManager.ShareVideo("", "T", "c", "/v.mp4");
        intent = next().intent;
        assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", inner.getType());
        assertNull(inner.getPackage());
    }

    @Test
    public void callsBeforeSetupDoNothing() {
        // Setup before Init does not take effect, and Init alone does not prepare sharing, so both
        // shares start nothing and nothing reaches Unity.
        SocialShareManager.Setup();
        SocialShareManager.Init(activity);
        SocialShareManager.ShareText("com.chat", "T", "hello");
        SocialShareManager.ShareVideo("com.chat", "T", "c", "/v.mp4");
        assertNull(next());
        assertTrue(UnityPlayer.messages.isEmpty());
    }
}
