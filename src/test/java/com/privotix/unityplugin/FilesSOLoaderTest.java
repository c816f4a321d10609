/*
 * Tests how DynamicSOLoader and MobaGameUnityActivity copy native library files from the APK
 * assets or the read-write assets folder into the app lib path. A copy is skipped when the
 * source's MD5 is unchanged. setUp creates the _extractor_2019_ marker under the assets folder
 * before the activity is built. It then selects architecture 1, whose paths below are the x86
 * ones, and keeps the read-write assets path in rw. tearDown resets every static the tests touch:
 * the shadow, the loader's CPU architecture, the static activity, Unity's current activity, the
 * environment activity and the asset manager.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.*;

import com.privotix.shadows.ShadowDeviceEnvironment;
import com.privotix.unityplugin.ui.PromptDialog;
import com.unity3d.player.UnityPlayer;
import com.weltara.sdk.Utile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FilesSOLoaderTest {
    private MobaGameUnityActivity activity;
    private String rw;

    @Before
    public void setUp() throws Exception {
        File marker = new File(org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(null), "dragon2019/assets/_extractor_2019_");
        marker.getParentFile().mkdirs();
        marker.createNewFile();
        activity = Robolectric.buildActivity(MobaGameUnityActivity.class).create().get();
        ShadowDeviceEnvironment.architecture = 1;
        // Architecture 1 is accepted; the next test shows 0 and 4 refused.
        assertTrue(MobaGameUnityActivity.SetCPUArchitecture(1));
        rw = DeviceEnvironment.GetPersistentAssetsDataPath();
    }

    @After
    public void tearDown() throws Exception {
        ShadowDeviceEnvironment.reset();
        Class<?> arch = Class.forName(DynamicSOLoader.class.getName() + "$CPUArchitecture");
        // The enum is a nested type, so it is loaded by its binary name, and its first constant is
        // put back.
        ReflectionHelpers.setStaticField(DynamicSOLoader.class, "mStaticCPUArchitecture", arch.getEnumConstants()[0]);
        MobaGameUnityActivity.mStaticActivity = null;
        UnityPlayer.currentActivity = null;
        ActivityInstanceManager.SetupEnvironment(null);
        FileUtile.SetAssetManager(null);
    }

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    private static void write(String path, String text) throws Exception {
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), text.getBytes());
    }

    @Test
    public void copySOToAppLibTakesApkThenReadWriteAndSkipsUnchangedByMD5() throws Exception {
        assertTrue(MobaGameUnityActivity.CopySOToAppLib());
        // As asserted: 10 follows a copy from the APK, codes 1 to 9 a copy from the read-write
        // folder, and 100 means no source was found.
        assertEquals(10, DynamicSOLoader.m_iCopySoToApplibErrorCode);
        String lib = MobaGameUnityActivity.GetSOPath();
        assertArrayEquals(FileUtile.ReadFile("comlibs/x86/liblogic.bytes"), read(lib));

        String src = rw + "comlibs/x86/liblogic.bytes";
        // A file in the read-write folder takes precedence over the APK copy.
        write(src, "rw-one");
        assertTrue(MobaGameUnityActivity.CopySOToAppLib());
        int code = DynamicSOLoader.m_iCopySoToApplibErrorCode;
        assertTrue("read-write source code " + code, code > 0 && code < 10);
        assertEquals("rw-one", new String(read(lib)));

        // Writing the lib directly leaves the source's MD5 unchanged, so the next call skips the
        // copy and xx-xxx stays.
        write(lib, "xx-xxx");
        assertTrue(MobaGameUnityActivity.CopySOToAppLib());
        assertEquals("unchanged source is not copied again", "xx-xxx", new String(read(lib)));
        // A changed source has a new MD5 and is copied again.
        write(src, "rw-two");
        assertTrue(MobaGameUnityActivity.CopySOToAppLib());
        assertEquals("rw-two", new String(read(lib)));
    }

    @Test
    public void noSourceFailsWithCode100AndStorageWarning() {
        assertFalse(MobaGameUnityActivity.SetCPUArchitecture(0));
        assertFalse(MobaGameUnityActivity.SetCPUArchitecture(4));
        // With no asset manager and no read-write file, there is no source at all.
        FileUtile.SetAssetManager(null);
        assertFalse(MobaGameUnityActivity.CopySOToAppLib());
        assertEquals(100, DynamicSOLoader.m_iCopySoToApplibErrorCode);
        // The failure also shows a PromptDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof PromptDialog);
        assertFalse(DynamicSOLoader.CopySOToReadWrite("liblogic", activity));
    }

    @Test
    public void copySOToReadWriteTakesApkAndLoadSODeletesCopy() throws Exception {
        String src = rw + "comlibs/x86/liblogic.bytes";
        write(src, "old read-write library");
        // The APK copy replaces the stale read-write file; a library name with no asset answers
        // false.
        assertTrue(DynamicSOLoader.CopySOToReadWrite("liblogic", activity));
        assertArrayEquals(FileUtile.ReadFile("comlibs/x86/liblogic.bytes"), read(src));
        assertFalse(DynamicSOLoader.CopySOToReadWrite("libnone", activity));

        // LoadSO removes the lib copy afterwards. It records the source's MD5 in a file named from
        // the lib path's MD5 plus _lastCopyFileMD5.
        DynamicSOLoader.LoadSO("liblogic", activity);
        String lib = DynamicSOLoader.GetApplibPath("liblogic");
        assertFalse(new File(lib).exists());
        assertEquals(Utile.FileMD5(src, null), Utile.readFromFile(null, Utile.MD5(lib) + "_lastCopyFileMD5"));
    }

    @Test
    public void copyUnityIL2CPPLibResourcesFromNativeLibraryDir() throws Exception {
        String logic = rw + "comlibs/x86/liblogic.bytes";
        String symbols = rw + "UnityData/Managed/SymbolMap-x86";
        // With no native library folder holding these files, nothing is copied.
        DynamicSOLoader.CopyUnityIL2CPPLibResources(activity);
        assertFalse(new File(logic).exists());

        File dir = new File(activity.getCacheDir(), "nativelib");
        write(dir + "/liblogic.so", "logic");
        write(dir + "/libsymbolmap.so", "symbols");
        // nativeLibraryDir points at a cache folder holding liblogic.so and libsymbolmap.so. They
        // land as comlibs/x86/liblogic.bytes and UnityData/Managed/SymbolMap-x86.
        activity.getApplicationInfo().nativeLibraryDir = dir.getPath();
        DynamicSOLoader.CopyUnityIL2CPPLibResources(activity);
        assertEquals("logic", new String(read(logic)));
        assertEquals("symbols", new String(read(symbols)));
    }

    @Test
    public void checkIfCopyUnityIL2CPPAssetsCopiesGameFilesAndWritesFlag() throws Exception {
        // Robolectric's AssetManager.list gives nested paths (a device lists one level), so the
        // folders CopyAllAssets makes level by level on a device are made here.
        for (String dir : new String[] {"UnityData/Managed/Metadata", "comlibs/arm64-v8a", "comlibs/armeabi-v7a", "comlibs/x86"}) {
            new File(rw + dir).mkdirs();
        }
        // The first run copies every listed game file and writes the _Copy_IL2CPP_ flag file.
        assertTrue(DynamicSOLoader.CheckIfCopyUnityIL2CPPAssets(activity, false));
        for (String f : new String[] {"UnityData/Managed/Metadata/global-metadata.dat", "comlibs/arm64-v8a/liblogic.bytes",
                "comlibs/x86/liblogic.bytes", "lua/logic.unity3d", "Document/Document.unity3d", "init.unity3d",
                "BytesData/Bytes.unity3d", "_Copy_IL2CPP_"}) {
            assertTrue(f, new File(rw + f).isFile());
        }
        File init = new File(rw + "init.unity3d");
        init.delete();
        // With the flag present and the force argument false, nothing is copied, so the deleted
        // init.unity3d stays gone; passing true copies again.
        assertFalse("flag present: nothing copied", DynamicSOLoader.CheckIfCopyUnityIL2CPPAssets(activity, false));
        assertFalse(init.exists());
        assertTrue(DynamicSOLoader.CheckIfCopyUnityIL2CPPAssets(activity, true));
        assertTrue(init.exists());
    }
}
