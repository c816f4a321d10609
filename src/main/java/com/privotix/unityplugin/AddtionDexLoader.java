/*
 * Copies a dex asset into the app's code cache folder under the asset's own name and returns a
 * DexClassLoader for it. Its parent is the app's class loader, which is asked first for every
 * class.
 */
package com.privotix.unityplugin;

import android.content.Context;

import com.weltara.sdk.flog.FLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import dalvik.system.DexClassLoader;

public class AddtionDexLoader {
    private static final String TAG = "AddtionDexLoader";

    /**
     * Copies the asset into the code cache folder and loads it. The copy is made read-only, as
     * Android 14 refuses writable dex files.
     */
    public static ClassLoader Load(Context context, String assetName) throws IOException {
        File codeCacheDir = context.getCodeCacheDir();
        File dexFile = new File(codeCacheDir, assetName);
        // A copy from an earlier load is read-only, so writing over it would fail. Deleting it
        // first lets the fresh copy be written.
        if (dexFile.exists() && !dexFile.delete()) {
            throw new IOException("Load, can not replace: " + dexFile);
        }

        try (InputStream in = context.getAssets().open(assetName); OutputStream out = new FileOutputStream(dexFile)) {
            Utils.copyFile(in, out);
        }
        dexFile.setReadOnly();

        FLog.d(TAG, "Load, " + assetName + " -> " + dexFile.getAbsolutePath());
        // The code cache folder also receives the optimized output; null means there is no native
        // library path.
        return new DexClassLoader(dexFile.getAbsolutePath(), codeCacheDir.getAbsolutePath(), null, context.getClassLoader());
    }
}
