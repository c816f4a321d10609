/*
 * Tests DeviceUtilsManager.GetValue, which is expected to call a DeviceEnvironment method by name,
 * and how the persistent data path is chosen between a saved preference and the external files
 * directory. setUp and tearDown empty the static cached path mPersistentDataPath by reflection,
 * and tearDown also nulls UnityPlayer.currentActivity, so no test sees another's cache or
 * activity. The last test shows an alert from a background thread and drives the dialog on the
 * main looper.
 */
package com.weltara.sdk.deviceutils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsManagerTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A cached path would be returned before any lookup runs, so it is emptied for each test.
        ReflectionHelpers.setStaticField(DeviceEnvironment.class, "mPersistentDataPath", "");
    }

    @After
    public void tearDown() {
        UnityPlayer.currentActivity = null;
        ReflectionHelpers.setStaticField(DeviceEnvironment.class, "mPersistentDataPath", "");
    }

    private void savePath(String path) {
        // Writes to the same preference file and key that the assertions read the saved path from.
        // commit writes at once, before the next GetValue call.
        activity.getSharedPreferences("DeviceSettings", 0).edit().putString("__x__PersistPath_x__KEY__", path).commit();
    }

    @Test
    public void getValueCallsMethodByNameForCurrentActivity() {
        // With no current activity the lookup is expected to give the empty string.
        assertEquals("", DeviceUtilsManager.GetValue("GetPersistentDataPath"));
        UnityPlayer.currentActivity = activity;
        String external = activity.getExternalFilesDir("").getAbsolutePath();
        assertEquals(external, DeviceUtilsManager.GetValue("GetPersistentDataPath"));
        // The chosen path is also expected to be stored in the preferences, for later calls.
        assertEquals(external, activity.getSharedPreferences("DeviceSettings", 0).getString("__x__PersistPath_x__KEY__", ""));
        // The assets path is the base path plus "/MufSDK/assets", and the call is expected to
        // create that directory.
        assertEquals(external + "/MufSDK/assets", DeviceUtilsManager.GetValue("GetPersistentAssetsDataPath"));
        assertTrue(new File(external + "/MufSDK/assets").isDirectory());
        // An unknown method name also gives the empty string rather than throwing.
        assertEquals("", DeviceUtilsManager.GetValue("NoSuchMethod"));
    }

    @Test
    public void savedPathWinsOnlyWhileWriteable() {
        UnityPlayer.currentActivity = activity;
        File saved = new File(activity.getFilesDir(), "saved");
        saved.mkdirs();
        savePath(saved.getPath());
        assertEquals(saved.getPath(), DeviceUtilsManager.GetValue("GetPersistentDataPath"));

        // The cache is emptied again, or the next call would return the path saved above without
        // looking at it.
        ReflectionHelpers.setStaticField(DeviceEnvironment.class, "mPersistentDataPath", "");
        // The saved path now names a directory that was never created, so it is not writeable and
        // the external files directory is expected instead.
        savePath(new File(saved, "gone").getPath());
        assertEquals(activity.getExternalFilesDir("").getAbsolutePath(), DeviceUtilsManager.GetValue("GetPersistentDataPath"));
    }

    @Test
    public void showAlertDialogFromAnotherThread() throws Exception {
        // With no current activity, no dialog is shown.
        DeviceEnvironment.ShowAlertDialog("none", "no activity");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        UnityPlayer.currentActivity = activity;
        // Called off the main thread. The dialog only shows after the main looper is idled, so the
        // call is expected to post its work there.
        Thread unity = new Thread(() -> DeviceEnvironment.ShowAlertDialog("Title", "Content"));
        unity.start();
        unity.join();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Content", shadowOf(dialog).getMessage().toString());
        // Clicking the positive button is expected to dismiss the dialog, which the next idle lets
        // happen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
