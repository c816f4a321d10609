/*
 * Tests Utils helpers under Robolectric: emulator and root detection from Build fields, the
 * Bluetooth state code, JSON-to-map conversion and asset copying. Build statics are changed
 * through ShadowBuild and ReflectionHelpers, and the Bluetooth adapter through its shadow. A
 * nested shadow makes isEnabled throw, as it does when the permission is missing.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.res.AssetManager;
import android.os.Build;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    @Implements(BluetoothAdapter.class)
    public static class ShadowDeniedAdapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean isEnabled() {
            throw new SecurityException("no BLUETOOTH permission");
        }
    }

    @Test
    public void emulatorChecksReadBuildValuesByContent() {
        ShadowBuild.setBoard("msm");
        ReflectionHelpers.setStaticField(Build.class, "BOOTLOADER", "b1");
        ShadowBuild.setBrand("acme");
        ShadowBuild.setDevice("phone");
        ShadowBuild.setModel("m1");
        ShadowBuild.setProduct("p1");
        ShadowBuild.setHardware("qcom");
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "1234");
        // With these plain values, no emulator is reported.
        assertFalse(Utils.CheckEmulator());
        // On a device these values come from system properties, never from a string constant.
        ShadowBuild.setHardware(new String("goldfish"));
        // new String gives a distinct object, so only a content comparison can match it. A
        // hardware value of goldfish alone makes both checks report an emulator.
        assertTrue(Utils.CheckEmulatorBuild(null));
        assertTrue(Utils.CheckEmulator());
        assertFalse(Utils.isRoot());
    }

    @Test
    public void bluetoothStateCodes() {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(false);
        // Codes as asserted: -1 when the adapter is off, 0 when it is on with no profile active,
        // the profile's state while one is connecting or connected, -2 when unsupported, and -3
        // when isEnabled throws.
        assertEquals(-1, Utils.GetBluetoothState());
        adapter.setEnabled(true);
        assertEquals(0, Utils.GetBluetoothState());
        adapter.setProfileConnectionState(BluetoothProfile.HEALTH, BluetoothProfile.STATE_CONNECTING);
        assertEquals(BluetoothProfile.STATE_CONNECTING, Utils.GetBluetoothState());
        adapter.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        assertEquals(BluetoothProfile.STATE_CONNECTED, Utils.GetBluetoothState());
        adapter.setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTING);
        // A disconnecting A2DP next to a connected HEADSET still answers STATE_CONNECTED.
        assertEquals(BluetoothProfile.STATE_CONNECTED, Utils.GetBluetoothState());
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(-2, Utils.GetBluetoothState());
    }

    @Test
    @Config(shadows = ShadowDeniedAdapter.class)
    public void bluetoothStateWhenIsEnabledThrows() {
        assertEquals(-3, Utils.GetBluetoothState());
    }

    @Test
    public void jsonToMapConvertsNesting() throws Exception {
        Map<String, Object> map = Utils.jsonToMap(new JSONObject("{\"n\":1,\"s\":\"x\",\"z\":null,\"o\":{\"a\":[1,{\"b\":true},[\"c\"]]}}"));
        // JSON null stays JSONObject.NULL rather than Java null. Nested objects and arrays become
        // Map and List at every depth.
        assertEquals(Map.of("n", 1, "s", "x", "z", JSONObject.NULL, "o", Map.of("a", List.of(1, Map.of("b", true), List.of("c")))), map);
    }

    @Test
    public void copyAssetMakesFolderAndOverwrites() throws Exception {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        byte[] expected = assets.open("lua/logic.unity3d").readAllBytes();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a/b");
        File target = new File(dir, "logic.unity3d");
        assertTrue(Utils.CopyAsset(assets, "lua/logic.unity3d", dir.getPath(), "logic.unity3d"));
        assertArrayEquals(expected, Files.readAllBytes(target.toPath()));
        // The junk file is longer than the asset. The copy must replace it completely, not just
        // write over its start, for the bytes to match again.
        Files.write(target.toPath(), new byte[expected.length + 100]);
        assertTrue(Utils.CopyAsset(assets, "lua/logic.unity3d", dir.getPath(), "logic.unity3d"));
        assertArrayEquals(expected, Files.readAllBytes(target.toPath()));
        // A missing asset answers false instead of throwing.
        assertFalse(Utils.CopyAsset(assets, "missing.bin", dir.getPath(), "missing.bin"));
    }
}
