/*
 * Checks FileUtile's asset lookups and its unzip-to-folder flow under Robolectric. setUp points
 * UnityPlayer.currentActivity at a fresh activity, clears Unity's message list and gives FileUtile
 * the activity's asset manager. tearDown undoes all three, so a test that swaps in another manager
 * or nulls it leaves nothing behind. The unzip helper drives UnzipResToFolder, waits for its one
 * Unity callback and checks that the progress dialog is shown during the run and closed after it.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FilesUtileTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        UnityPlayer.messages.clear();
        FileUtile.SetAssetManager(activity.getAssets());
    }

    @After
    public void tearDown() {
        FileUtile.SetAssetManager(null);
        UnityPlayer.currentActivity = null;
        UnityPlayer.messages.clear();
    }

    /**
     * Builds an in-memory zip from alternating name and content pairs, so the count must be even;
     * ("a.txt", "top") gives one entry a.txt holding "top", and a name ending in "/" becomes a
     * directory entry.
     */
    private static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes());
            }
        }
        return bytes.toByteArray();
    }

    /** An asset manager over an APK made here, holding assets/res.zip. */
    private AssetManager assetsWithZip() throws Exception {
        File apk = new File(activity.getCacheDir(), "zip.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/res.zip"));
            // The inner archive holds a bare directory, a top-level file and a file two folders
            // deep, so the test can see that empty folders and nested paths are recreated.
            out.write(zip("empty/", "", "a.txt", "top", "d/e/b.txt", "nested"));
        }
        // The built manager is given only this one APK's assets.
        return new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
    }

    private void unzip(String asset, File dest) throws Exception {
        FileUtile.UnzipResToFolder(activity, asset, dest.getPath(), "GameObj", "OnUnzip");
        // The progress dialog is already up when UnzipResToFolder returns, before any callback has
        // arrived.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Polls up to 300 times at 10 ms, about 3 s, and runs the main looper each round so work
        // posted to it can reach Unity; the loop stops as soon as one message arrives.
        for (int i = 0; i < 300 && UnityPlayer.messages.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one message, to GameObj.OnUnzip with empty text, is expected whatever the
        // outcome; clearing it lets one test call this helper twice.
        assertEquals("[GameObj.OnUnzip()]", UnityPlayer.messages.toString());
        UnityPlayer.messages.clear();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void assetLookups() {
        byte[] bytes = FileUtile.ReadFile("init.unity3d");
        assertTrue(bytes.length > 0);
        assertTrue(FileUtile.IsFileExist("init.unity3d"));
        assertFalse(FileUtile.IsFileExist("missing.bin"));
        assertNull(FileUtile.ReadFile("missing.bin"));
        // The result is not checked; these calls only show that listing runs both with a manager
        // and with none.
        FileUtile.ListAllFiles("comlibs");
        FileUtile.SetAssetManager(null);
        FileUtile.ListAllFiles("comlibs");
        // With no manager, an asset that exists is reported missing and reading it gives null
        // rather than throwing.
        assertFalse(FileUtile.IsFileExist("init.unity3d"));
        assertNull(FileUtile.ReadFile("init.unity3d"));
    }

    @Test
    public void unzipResToFolderRecreatesLayoutThenCallsUnity() throws Exception {
        File dest = new File(activity.getFilesDir(), "unzipped");
        FileUtile.SetAssetManager(assetsWithZip());
        unzip("res.zip", dest);
        assertEquals("top", new String(Files.readAllBytes(new File(dest, "a.txt").toPath())));
        assertEquals("nested", new String(Files.readAllBytes(new File(dest, "d/e/b.txt").toPath())));
        assertTrue(new File(dest, "empty").isDirectory());

        // DeleteFolder removes the whole tree, including the non-empty d/e folders.
        FileUtile.DeleteFolder(dest.getPath());
        assertFalse(dest.exists());
    }

    @Test
    public void unzipFailuresStillCallUnity() throws Exception {
        // The first run names an asset that is absent and the second runs with no asset manager;
        // both still end in the single OnUnzip callback and create no destination folder.
        File dest = new File(activity.getFilesDir(), "none");
        unzip("missing.zip", dest);
        FileUtile.SetAssetManager(null);
        unzip("init.unity3d", dest);
        assertFalse(dest.exists());
    }
}
