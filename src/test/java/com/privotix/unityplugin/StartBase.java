/*
 * Holds the shared state and helpers for the Start* tests. Each test runs with the Robolectric
 * application, the shadow's device architecture set, a cleared Unity message list and the normal
 * Resources.dat archive names, and the default uncaught-exception handler is restored afterwards.
 * Helpers launch the launcher activity, point it at other archive assets, and wait by alternating
 * real sleeps, which let background threads run, with simulated main-looper time. started() takes
 * intents off Robolectric's started-activity queue, so the intents it skips are gone for later
 * checks.
 */
package com.privotix.unityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.privotix.shadows.ShadowDeviceEnvironment;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the Start* tests: launches the manifest's activities and runs background
 * threads (real time) and the main looper (simulated time).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StartBase {
    static final String TAG = "__ACTIVITY_TAG_";
    Application app;
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void setUpStart() {
        app = RuntimeEnvironment.getApplication();
        // Saved because a splash installs its own default handler, which would otherwise leak into
        // later tests.
        handler = Thread.getDefaultUncaughtExceptionHandler();
        ShadowDeviceEnvironment.architecture = 3;
        UnityPlayer.messages.clear();
        // Tests switch the archive names, so both are reset before and after each test.
        archive("Resources.dat", "Resources.dat");
        MobaGameMainActivity.SetRunningSplashValue(false);
        MobaGameUnityActivity.mDeepLinkUri = "";
        PushNotification.getInstance().setLaunchNotification("");
    }

    @After
    public void tearDownStart() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
        ShadowDeviceEnvironment.reset();
        archive("Resources.dat", "Resources.dat");
    }

    /** The archive asset that the launcher and the Unity activity look for. */
    static void archive(String launcher, String unity) {
        // The launcher's name is a plain static and the Unity activity's is set by reflection.
        // Passing different names lets a test make the two expect different things.
        MobaGameMainActivityWithExtractor.Z7RESOURCE_NAME = launcher;
        ReflectionHelpers.setStaticField(MobaGameUnityActivity.class, "Z7RESOURCE_NAME", unity);
    }

    Intent launchIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    static ActivityController<MobaGameMainActivityWithExtractor> launch(Intent intent) {
        return Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class, intent).create();
    }

    /**
     * No Resources.dat: the launcher copies the game files and starts Unity in onCreate. Robolectric
     * lists nested asset paths where a device lists one level, so the folders that CopyAllAssets
     * makes level by level on a device are made here.
     */
    ActivityController<MobaGameMainActivityWithExtractor> launchWithoutArchive(Intent intent) {
        archive("None.dat", "None.dat");
        for (String dir : new String[] {"UnityData/Managed/Metadata", "comlibs/arm64-v8a", "comlibs/armeabi-v7a", "comlibs/x86"}) {
            assets(dir).mkdirs();
        }
        return launch(intent);
    }

    File assets(String name) {
        return new File(app.getExternalFilesDir(null), "dragon2019/assets/" + name);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static boolean await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms real sleep plus 100 ms looper time, so about 5 s real and 50
        // s simulated before giving up; the last check decides the result.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(100);
        }
        return done.getAsBoolean();
    }

    /** The next started activity of cls; the others started before it are dropped. */
    Intent started(Class<?> cls) throws InterruptedException {
        Intent[] found = new Intent[1];
        await(() -> {
            // Each getNextStartedActivity call removes the intent from the queue, so intents for
            // other classes are dropped. The loop stops at the first match, so later intents stay
            // queued.
            for (Intent next; found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static void joinExtractor() throws InterruptedException {
        // Waits up to 10 s for each thread named Z7Extractor; with none running it returns at
        // once.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Z7Extractor")) {
                thread.join(10000);
            }
        }
    }
}
