/*
 * Drives MobaGameMainActivityWithExtractor through its start paths: extracting the archive behind
 * the splash and progress bar, skipping work on later launches unless a needed file is gone,
 * copying plain assets when there is no archive, reading the archive from libResources.so in the
 * native library folder, and showing PromptDialog when extraction or copying fails. Each good path
 * must end with MobaGameUnityActivity started, found through started(). The order of the extractor
 * thread and the splash is forced either by joining the thread first or by holding the asset
 * manager's lock while the splash plays.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.privotix.unityplugin.ui.PromptDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

public class StartFlowTest extends StartBase {
    /**
     * Extraction leaves this file when it completes; its absence after a failed or incomplete run
     * is what makes the next launch extract again.
     */
    private static final String MARKER = "_extractor_2019_";
    private static final String LOGIC = "comlibs/arm64-v8a/liblogic.bytes";
    private static final String METADATA = "UnityData/Managed/Metadata/global-metadata.dat";

    /** Lets the launcher's extraction end before the splash plays, then runs on to Unity. */
    private Intent extractThenShow(ActivityController<MobaGameMainActivityWithExtractor> launcher) throws Exception {
        // Joining first means the splash starts only after the files are out, so the Unity start
        // follows the splash.
        joinExtractor();
        launcher.start().resume().visible();
        return started(MobaGameUnityActivity.class);
    }

    private Intent firstLaunch(String archive, boolean afterFadeOut) throws Exception {
        archive(archive, "Resources.dat");
        if (!afterFadeOut) {
            return extractThenShow(launch(launchIntent()));
        }
        ActivityController<MobaGameMainActivityWithExtractor> c =
                Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class, launchIntent());
        // The extractor first opens the asset, which waits for this lock; visible() plays the splash out.
        synchronized (c.get().getAssets()) {
            c.create().start().resume().visible();
        }
        // The lock is released by now, so extraction runs after the fade-out and started() waits
        // for the Unity start that follows it.
        return started(MobaGameUnityActivity.class);
    }

    /** Puts libResources.so, 64 bytes and then the archive, in the native library folder and launches without Resources.dat. */
    private ActivityController<MobaGameMainActivityWithExtractor> launchWithLibResources(byte[] archive) throws Exception {
        File lib = new File(app.getFilesDir(), "lib");
        // Pointing nativeLibraryDir at a writable folder lets the test place libResources.so where
        // the launcher looks for it.
        app.getApplicationInfo().nativeLibraryDir = lib.getPath();
        lib.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(lib, "libResources.so"))) {
            out.write(new byte[64]);
            out.write(archive);
        }
        ActivityController<MobaGameMainActivityWithExtractor> c = launchWithoutArchive(launchIntent());
        // the copy and extraction threads end, without the main looper running, before the splash plays
        for (boolean running = true; running; Thread.sleep(10)) {
            running = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement frame : thread.getStackTrace()) {
                    // A frame in a class named with the launcher's name plus "$" means one of its
                    // inner classes still runs on that thread; the loop polls every 10 ms until
                    // none does.
                    running |= frame.getClassName().startsWith(MobaGameMainActivityWithExtractor.class.getName() + "$");
                }
            }
        }
        return c;
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion there.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    @Test
    public void firstLaunchExtractsBehindSplashAndProgressThenStartsUnity() throws Exception {
        ActivityController<MobaGameMainActivityWithExtractor> c = launch(launchIntent());
        // On a first launch onCreate sets the splash layout; a later launch with nothing to
        // extract does not.
        assertNotNull(c.get().findViewById(R.id.my_relative_layout_id));
        Intent unity = extractThenShow(c);
        assertEquals(400, unity.getIntExtra(TAG, 0));
        assertEquals("SHOW_SPLASH", unity.getStringExtra("__SHOW_SPLASH_TAG"));
        assertTrue(((TextView) c.get().findViewById(R.id.progress_number_label)).getText().toString().matches("\\d+%"));
        assertTrue(((ImageView) c.get().findViewById(R.id.progress_bar)).getDrawable().getLevel() > 0);
        for (String name : new String[] {METADATA, "comlibs/armeabi-v7a/liblogic.bytes", "lua/logic.unity3d",
                MARKER, "onceflag.dat", "version/android/realversion.xml"}) {
            assertTrue(name, assets(name).isFile());
        }
        // Byte equality shows the library was copied whole from the APK assets, not just created.
        assertArrayEquals(app.getAssets().open(LOGIC).readAllBytes(), Files.readAllBytes(assets(LOGIC).toPath()));
        // in the foreground: no background notification
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void reachesUnityWithOneEntryOrAfterTheFadeOut() throws Exception {
        // OneEntry.dat and Resources.dat give archives with one and with many entries. The assets
        // folder is wiped between runs so each is a first launch.
        assertNotNull("one entry, ends before the fade-out", firstLaunch("OneEntry.dat", false));
        assertTrue(assets(MARKER).isFile() && assets("lua/logic.unity3d").isFile());
        delete(assets(""));
        assertNotNull("one entry, ends after the fade-out", firstLaunch("OneEntry.dat", true));
        delete(assets(""));
        assertNotNull("many entries, ends after the fade-out", firstLaunch("Resources.dat", true));
    }

    @Test
    public void laterLaunchGoesStraightOnUnlessAMarkedFileIsGone() throws Exception {
        assertNotNull(firstLaunch("Resources.dat", false));
        // Removing onceflag.dat alone does not bring extraction back: Unity starts at once with no
        // layout, and after 3 s of looper time the file is still missing.
        assertTrue(assets("onceflag.dat").delete());
        ActivityController<MobaGameMainActivityWithExtractor> c = launch(launchIntent());
        assertEquals(MobaGameUnityActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(c.get().findViewById(R.id.my_relative_layout_id));
        idle(3000);
        assertFalse("nothing extracted", assets("onceflag.dat").exists());

        // Removing either of these does: the launch deletes the marker, and extraction restores
        // the file and the marker.
        for (String gone : new String[] {LOGIC, METADATA}) {
            assertTrue(assets(gone).delete());
            c = launch(launchIntent());
            assertFalse(gone, assets(MARKER).exists());
            assertNotNull(gone, extractThenShow(c));
            assertTrue(gone, assets(gone).isFile() && assets(MARKER).isFile());
        }
    }

    @Test
    public void withoutArchiveTheGameFilesAreCopiedAndUnityStarts() throws Exception {
        launchWithoutArchive(launchIntent());
        // With no archive the launcher copies and starts Unity within onCreate, so the intent is
        // already queued.
        assertEquals(MobaGameUnityActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        for (String name : new String[] {METADATA, "comlibs/x86/liblogic.bytes", "lua/logic.unity3d", "Document/Document.unity3d",
                "init.unity3d", "BytesData/Bytes.unity3d", "version/android/realversion.xml", "_Copy_XML_V1_"}) {
            assertTrue(name, assets(name).isFile());
        }
        // No dialog means the copy ended without the storage warning.
        assertNull(ShadowDialog.getLatestDialog());

        // libResources.so: a small archive in it is extracted before the splash ends; Unity starts once, after it
        delete(assets(""));
        ActivityController<MobaGameMainActivityWithExtractor> c = launchWithLibResources(app.getAssets().open("OneEntry.dat").readAllBytes());
        c.start().resume().visible();
        assertNotNull(started(MobaGameUnityActivity.class));
        // Five more seconds of looper time with an empty queue shows Unity was not started a
        // second time.
        idle(5000);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(assets(MARKER).isFile() && assets("onceflag.dat").isFile());
    }

    @Test
    public void whenTheLibraryArchiveCannotBeExtractedTheNextLaunchExtractsAgain() throws Exception {
        // Zero bytes after the 64-byte prefix are not an archive that can be extracted. The dialog
        // shows, and neither the marker nor _Copy_XML_V1_ is left, so nothing counts as done.
        launchWithLibResources(new byte[130]).start().resume().visible();
        idle(5000);
        assertTrue(((PromptDialog) ShadowDialog.getLatestDialog()).isShowing());
        assertFalse(assets(MARKER).exists() || assets("_Copy_XML_V1_").exists());
        // Because nothing was marked done, the next launch with a valid archive extracts again.
        launchWithLibResources(app.getAssets().open("OneEntry.dat").readAllBytes()).start().resume().visible();
        idle(5000);
        assertTrue(assets(MARKER).isFile() && assets("lua/logic.unity3d").isFile());
    }

    @Test
    public void whenTheFilesCannotBeCopiedTheStorageWarningOpensSettings() throws Exception {
        // a file where a folder must go
        assertTrue(assets("UnityData/Managed").mkdirs() && assets("UnityData/Managed/Metadata").createNewFile());
        MobaGameMainActivityWithExtractor launcher = launchWithoutArchive(launchIntent()).get();
        PromptDialog dialog = (PromptDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The warning cannot be cancelled; only its button leaves it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(app.getString(R.string.SpaceTips), ((TextView) dialog.findViewById(R.id.prompt_content)).getText().toString());
        Button ok = dialog.findViewById(R.id.prompt_positive);
        assertEquals(app.getString(R.string.button_ok), ok.getText().toString());
        // Cleared so the next started activity read is the one the button sends, not the earlier
        // ones.
        shadowOf(app).clearNextStartedActivities();
        ok.performClick();
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(dialog.isShowing());
        assertTrue(launcher.isFinishing());
    }
}
