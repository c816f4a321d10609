/*
 * Static helpers for the Unity host: per-process WebView data folder setup, a logo splash flag,
 * and reading a text asset into a string.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.weltara.sdk.Utile;
import com.weltara.sdk.flog.FLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AndroidUtile {
    private static final String TAG = "AndroidUtile";
    private static boolean mShowLogoSplash = false;

    /**
     * From API 28 WebView may not share its data folder between processes, so a process other than
     * the package's main one gets a folder suffix named after itself.
     */
    public static void webviewSetPath(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Application.getProcessName and setDataDirectorySuffix only exist from API 28, so
            // older devices return here.
            return;
        }

        try {
            String processName = Application.getProcessName();
            // The main process is named after the package and keeps the default folder.
            if (processName != null && !processName.isEmpty() && !processName.equals(activity.getPackageName())) {
                WebView.setDataDirectorySuffix(processName);
                FLog.d(TAG, "webviewSetPath, suffix: " + processName);
            }
        } catch (Throwable ex) {
            FLog.e(TAG, "webviewSetPath, Throwable: " + ex);
        }
    }

    public static void SetShowLogoSplash(boolean show) {
        mShowLogoSplash = show;
    }

    public static String ReadAssetsContent(Context context, String assetPath) {
        // Reads the whole asset and decodes it as UTF-8. A missing or unreadable asset gives an
        // empty string, the same as an empty asset, and is logged only when Utile.isDebug() is
        // true.
        try (InputStream is = context.getAssets().open(assetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Utils.copyFile(is, out);
            return out.toString("UTF-8");
        } catch (Throwable ex) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "ReadAssetsContent, " + assetPath + ", Throwable: " + ex.toString());
            }
        }
        return "";
    }
}
