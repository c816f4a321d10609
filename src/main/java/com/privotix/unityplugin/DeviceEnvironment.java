/*
 * Answers storage and display questions for the Unity side: whether external storage is mounted,
 * whether a directory accepts new files, where persistent data lives, and the current window
 * brightness. The path and window methods go through ActivityInstanceManager.GetCurrentActivity,
 * so an activity must be registered there first. GetPersistentAssetsDataPath builds on
 * GetPersistentDataPath. Brightness changes are posted to the UI thread, because Android window
 * attributes must be changed on that thread.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.Window;
import android.view.WindowManager;

import com.weltara.sdk.Utile;
import com.weltara.sdk.flog.FLog;

import java.io.File;

public class DeviceEnvironment {
    private static String TAG = "DeviceEnvironment";
    private static String mPersistentDataPath = "";

    //判断sd卡是否存在
    public static boolean checkSDCardStatus(){
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());//拿到状态和Media_mounted进行比较就行了
    }

    //判断路径中是否可读写
    public static boolean IsPathWriteable(String path) {
        if (path == null) {
            return false;
        }

        if (path.isEmpty()) {
            return false;
        }

        try {
            // Probes writability by creating and then deleting a fixed-name file inside the
            // directory. Any stale copy is removed first, so createNewFile starts from a missing
            // file. Any throwable, such as a missing directory or a denied permission, makes the
            // method return false.
            File file = new File(path, "____x_y_z____");
            if (file.exists()) {
                file.delete();
            }

            file.createNewFile();

            file.delete();

            return true;
        } catch(Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError("Native", e.toString());
            }
        }

        return false;
    }

    private static void SavePersistentDataPathToSharedPreferences(SharedPreferences sharedPreferences, String key, String persistentDataPath) {
        if (sharedPreferences == null || key == null || persistentDataPath == null) {
            return;
        }

        if (key.isEmpty() || persistentDataPath.isEmpty()) {
            return;
        }

        try {
            sharedPreferences.edit().putString(key, persistentDataPath).apply();
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError("Native", e.toString());
            }
        }
    }

    public static String GetPersistentDataPath()
    {
        Activity activity = ActivityInstanceManager.GetCurrentActivity();
        if (activity == null) {
            throw new IllegalStateException("Current Activity is null");
        }

        // Prefers app-specific external storage. It falls back to the internal files directory
        // when the external one is null or not writable, and logs the fallback path with FLog.e.
        File externalFilesDir = activity.getExternalFilesDir(null);
        if (externalFilesDir == null || !externalFilesDir.canWrite()) {
            externalFilesDir = activity.getFilesDir();

            FLog.e(TAG, "Create internal persistentDataPath directory:" + externalFilesDir.getAbsolutePath());
        }

        // A failed mkdirs is only logged, and the path is returned either way.
        if (!externalFilesDir.exists()) {
            if (!externalFilesDir.mkdirs()) {
                FLog.e(TAG,"Failed to create persistentDataPath directory:" + externalFilesDir.getAbsolutePath());
            }
        }

        return externalFilesDir.getAbsolutePath();
    }

    public static String GetPersistentAssetsDataPath()
    {
        String persistentDataPath = GetPersistentDataPath();

        // Appends a fixed subfolder that ends in a slash, so callers can add a relative file name
        // directly.
        return persistentDataPath + "/dragon2019/assets/";
    }

    public static native int NativeGetCPUArchitecture();
    public static native int NativeGetIL2CPPVersion();

    public static void SetWindowBrightness(final float brightness)
    {
        Activity activity = ActivityInstanceManager.GetCurrentActivity();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // The activity is looked up again when the runnable runs, rather than reusing the
                // caller's lookup.
                Window window = ActivityInstanceManager.GetCurrentActivity().getWindow();

                WindowManager.LayoutParams lp = window.getAttributes();

                // value limit 0-1f
                lp.screenBrightness = brightness;

                window.setAttributes(lp);
            }
        });
    }

    public static float GetWindowrightness()
    {
        Window window = ActivityInstanceManager.GetCurrentActivity().getWindow();

        WindowManager.LayoutParams lp = window.getAttributes();

        return lp.screenBrightness;
    }
}
