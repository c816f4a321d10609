/*
 * Gathers device facts into a string map and hands it to DeviceInformation.SetParams in one call
 * at the end of run. Build fields are read directly, total memory comes from ActivityManager, and
 * the emulator and root checks come from Utils. Each lookup that can fail is guarded, so a failure
 * logs and leaves null or -1 instead of stopping the run. The context is used only for the memory
 * lookup.
 */
package com.weltara.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.privotix.unityplugin.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects the device parameters on a worker thread and publishes them through
 * DeviceInformation.SetParams.
 */
public class RunnableThread implements Runnable {
    private final Context mContext;

    public RunnableThread(Context context) {
        mContext = context;
    }

    @Override
    public void run() {
        Map<String, String> map = new HashMap<>();
        DeviceInformation.addString(map, "brand", Build.BRAND);
        DeviceInformation.addString(map, "model", Build.MODEL);
        DeviceInformation.addString(map, "os_version", Build.VERSION.RELEASE);
        DeviceInformation.addLong(map, "sdk_int", Build.VERSION.SDK_INT);
        // Only the first, preferred ABI is reported; an empty ABI list gives an empty string.
        DeviceInformation.addString(map, "cpu_abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
        DeviceInformation.addLong(map, "total_memory", totalMemory());
        // Left null when the check throws, so addBoolean gets null rather than a guessed false.
        Boolean emulator = null;
        try {
            emulator = Utils.CheckEmulator();
        } catch (Throwable t) {
            MufLog.error("RunnableThread, emulator, Throwable: " + t);
        }
        DeviceInformation.addBoolean(map, "emulator", emulator);
        // Same null-on-failure rule as the emulator check, kept separate so one failing check does
        // not hide the other.
        Boolean root = null;
        try {
            root = Utils.isRoot();
        } catch (Throwable t) {
            MufLog.error("RunnableThread, root, Throwable: " + t);
        }
        DeviceInformation.addBoolean(map, "root", root);
        DeviceInformation.SetParams(map);
    }

    /**
     * Total RAM in bytes, -1 (unknown) when it cannot be read.
     */
    private long totalMemory() {
        try {
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            return info.totalMem;
        } catch (Throwable t) {
            MufLog.error("RunnableThread, total_memory, Throwable: " + t);
            return -1;
        }
    }
}
