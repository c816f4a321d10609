/*
 * Runs under Robolectric. It resolves the manifest's launcher intent, creates
 * MobaGameMainActivityWithExtractor and drives it through its lifecycle, then polls the main
 * looper until that activity starts MobaGameUnityActivity, printing each change of screen along
 * the way. It then lists the files in the persistent assets folder, builds the Unity activity from
 * the captured intent and prints what UnityPlayer recorded. screenOf and printFiles only read
 * state for printing and change nothing.
 */
package com.privotix.unityplugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.privotix.unityplugin.DeviceEnvironment;
import com.privotix.unityplugin.MobaGameMainActivityWithExtractor;
import com.privotix.unityplugin.MobaGameUnityActivity;
import com.privotix.unityplugin.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

/**
 * Plays the host's part only: the app's assets (example/assets) hold a small Resources.dat 7z and
 * the game files; this starts the manifest's launcher, lets the main looper run until
 * MobaGameUnityActivity has started, starts it, and prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher: " + launch.getComponent().getClassName());
        ActivityController<MobaGameMainActivityWithExtractor> controller =
                Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class, launch).create();
        Activity launcher = controller.get();
        String lastScreen = screenOf(launcher);
        System.out.println("screen: " + lastScreen);
        controller.start().postCreate(null).resume().visible();

        Intent started = null;
        // At most 600 rounds of 100 ms looper time, so about 60 s of simulated time before giving
        // up. The loop stops in the round where the wanted intent is seen.
        for (int step = 0; step < 600 && started == null; step++) {
            String screen = screenOf(launcher);
            // Only changes are printed, so a progress label that keeps the same text prints once.
            if (!screen.equals(lastScreen)) {
                System.out.println("screen: " + screen);
                lastScreen = screen;
            }
            // The real sleep gives threads outside the looper, such as one running an extraction,
            // time to post their next messages before the looper is idled.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // getNextStartedActivity takes intents off the queue in order, so any started intent
            // that is not for MobaGameUnityActivity is consumed and dropped here.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(MobaGameUnityActivity.class.getName())) {
                started = next;
            }
        }
        if (started == null) {
            throw new AssertionError("MobaGameUnityActivity was not started");
        }
        System.out.println("screen: " + screenOf(launcher));

        String persistent = DeviceEnvironment.GetPersistentAssetsDataPath();
        System.out.println("files in " + persistent + ":");
        printFiles(new File(persistent), persistent);

        System.out.println("activity started: " + started.getComponent().getClassName()
                + " tag=" + started.getIntExtra("__ACTIVITY_TAG_", 0) + " splash=" + started.getStringExtra("__SHOW_SPLASH_TAG"));
        // setup runs the full create, start, postCreate, resume and visible sequence on the
        // captured intent.
        Robolectric.buildActivity(MobaGameUnityActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("current Unity activity: " + UnityPlayer.currentActivity.getClass().getSimpleName());
        System.out.println("messages sent to Unity: " + UnityPlayer.messages);
    }

    /**
     * The progress label is checked first, so while it exists the screen counts as extraction even
     * if the splash layout is also visible.
     */
    private static String screenOf(Activity activity) {
        TextView label = activity.findViewById(R.id.progress_number_label);
        if (label != null) {
            return "extraction progress " + label.getText();
        }
        View splash = activity.findViewById(R.id.my_relative_layout_id);
        if (splash != null && splash.getVisibility() == View.VISIBLE) {
            return "splash";
        }
        return "blank";
    }

    /**
     * Sorting gives a stable order, and paths print relative to root: root /p with file /p/a/b.bin
     * prints /a/b.bin. A missing or unreadable folder gives null from listFiles and prints
     * nothing.
     */
    private static void printFiles(File dir, String root) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                printFiles(file, root);
            } else {
                System.out.println("  " + file.getPath().substring(root.length()) + " (" + file.length() + " bytes)");
            }
        }
    }
}
