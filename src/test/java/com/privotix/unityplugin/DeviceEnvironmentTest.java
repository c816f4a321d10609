/*
 * Checks DeviceEnvironment's static helpers under Robolectric. The persistent paths depend on the
 * activity registered through ActivityInstanceManager.SetupEnvironment, which tearDown clears so
 * it does not carry over to the next test. Also covers the folder write probe, brightness set from
 * another thread, and the external storage state check.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeviceEnvironmentTest {
    private Activity activity;

    /**
     * Has no external files folder, which makes the data path fall back to the internal files
     * folder, as asserted below.
     */
    public static class NoExternalActivity extends Activity {
        @Override
        public File getExternalFilesDir(String type) {
            return null;
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        ActivityInstanceManager.SetupEnvironment(null);
    }

    @Test
    public void persistentPathsFollowCurrentActivity() {
        try {
            // With no activity registered, the path getter throws IllegalStateException rather
            // than returning null.
            DeviceEnvironment.GetPersistentDataPath();
            fail("no current activity");
        } catch (IllegalStateException expected) {
        }
        ActivityInstanceManager.SetupEnvironment(activity);
        String base = activity.getExternalFilesDir(null).getAbsolutePath();
        assertEquals(base, DeviceEnvironment.GetPersistentDataPath());
        // The assets path is the data path plus dragon2019/assets/, ending in a slash.
        assertEquals(base + "/dragon2019/assets/", DeviceEnvironment.GetPersistentAssetsDataPath());

        Activity internal = Robolectric.buildActivity(NoExternalActivity.class).setup().get();
        ActivityInstanceManager.SetupEnvironment(internal);
        assertEquals(internal.getFilesDir().getAbsolutePath(), DeviceEnvironment.GetPersistentDataPath());
    }

    @Test
    public void isPathWriteable() throws Exception {
        File dir = activity.getFilesDir();
        // A leftover file under this name must not make the probe fail, and it is gone afterwards.
        File leftover = new File(dir, "____x_y_z____");
        assertTrue(leftover.createNewFile());
        assertTrue(DeviceEnvironment.IsPathWriteable(dir.getPath()));
        assertFalse(leftover.exists());
        // A missing folder, the empty string and null all answer false rather than throwing.
        assertFalse(DeviceEnvironment.IsPathWriteable(new File(dir, "missing").getPath()));
        assertFalse(DeviceEnvironment.IsPathWriteable(""));
        assertFalse(DeviceEnvironment.IsPathWriteable(null));
    }

    @Test
    public void windowBrightnessSetFromAnotherThreadIsReadBack() throws Exception {
        ActivityInstanceManager.SetupEnvironment(activity);
        // Below zero means the window has no brightness override yet.
        assertTrue(DeviceEnvironment.GetWindowrightness() < 0);
        Thread unity = new Thread(() -> DeviceEnvironment.SetWindowBrightness(0.25f));
        unity.start();
        unity.join();
        // Idling the main looper runs work queued from the other thread before the value is read
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.25f, DeviceEnvironment.GetWindowrightness(), 0f);
    }

    @Test
    public void checkSDCardStatus() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(DeviceEnvironment.checkSDCardStatus());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(DeviceEnvironment.checkSDCardStatus());
    }
}
