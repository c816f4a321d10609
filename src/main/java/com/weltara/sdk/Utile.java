/*
 * Static helpers used across the SDK: logging with a default or given tag, an int tag kept in an
 * activity's intent extras, and app-state checks. They also cover MD5 hex digests of text and
 * files, and UTF-8 file input and output in the app's files folder. Several helpers resolve a
 * context through appContext, which falls back to Unity's current activity and then to
 * DeviceEnvironment's application. Failures in the digest, file and process helpers are logged and
 * turned into an empty string, null or false instead of exceptions.
 */
package com.weltara.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.weltara.sdk.deviceutils.DeviceEnvironment;
import com.weltara.sdk.flog.FLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

/**
 * Shared helpers: logging, the activity tag extra, MD5 and small files in the files folder.
 */
public class Utile {
    private static final String TAG = "MufSDK";
    /**
     * Extra key for the activity tag; a missing extra reads as 0.
     */
    private static final String BUDDLE_TAG = "__ACTIVITY_TAG_";

    public static void LogDebug(String msg) {
        Log.d(TAG, msg);
    }

    public static void LogDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void LogWarn(String msg) {
        Log.w(TAG, msg);
    }

    public static void LogWarn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void LogError(String msg) {
        Log.e(TAG, msg);
    }

    public static void LogError(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * The given context, else the current Unity activity's application, else the running
     * Application; null when none is known.
     */
    private static Context appContext(Context context) {
        if (context != null) {
            return context;
        }
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null) {
            return activity.getApplicationContext();
        }
        return DeviceEnvironment.getApplication();
    }

    /**
     * True when the running application is debuggable; false when no context is known.
     */
    public static boolean isDebug() {
        try {
            Context context = appContext(null);
            return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Throwable t) {
            return false;
        }
    }

    public static int GetAndroidVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * A null activity or intent gives 0, the same as an unset tag.
     */
    public static int GetBuddleTag(Activity activity) {
        return activity == null ? 0 : GetBuddleTag(activity.getIntent());
    }

    public static int GetBuddleTag(Intent intent) {
        return intent == null ? 0 : intent.getIntExtra(BUDDLE_TAG, 0);
    }

    /**
     * Needs a non-null activity. It sets the tag to 0 rather than removing the extra, and
     * GetBuddleTag reads both the same way.
     */
    public static void ResetBuddleTag(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent != null) {
            intent.putExtra(BUDDLE_TAG, 0);
        }
    }

    /**
     * While the app is being replaced the activity has no resources; the process is then ended
     * when kill is set.
     */
    public static void checkAppReplacingState(Activity activity, boolean kill) {
        // A null Resources object is the sign this method takes for an app being replaced; the
        // warning is logged whether or not kill is set.
        if (activity.getResources() == null) {
            LogWarn("checkAppReplacingState, app is replacing, kill: " + kill);
            if (kill) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    public static void onExit(Activity activity) {
        FLog.flush();
    }

    /**
     * True only when a running process named exactly pkg has foreground importance. A null process
     * list or any failure gives false.
     */
    public static boolean isAppInForeground(Context context, String pkg) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.processName.equals(pkg)
                            && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return true;
                    }
                }
            }
        } catch (Throwable t) {
            LogError("isAppInForeground, Throwable: " + t);
        }
        return false;
    }

    /**
     * Lowercase hex MD5 of the text's UTF-8 bytes, "" on failure.
     */
    public static String MD5(String text) {
        try {
            // The 16-byte digest becomes 32 hex characters. A null text throws inside the try and
            // gives "".
            return toHexString(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Throwable t) {
            LogError("MD5, Throwable: " + t);
            return "";
        }
    }

    /**
     * Lowercase hex MD5 of a file, read through buf; "" when it cannot be read.
     */
    public static String FileMD5(String path, byte[] buf) {
        // A null or empty buffer is replaced by an 8 KB one, so a caller can pass one buffer to
        // reuse it across files.
        if (buf == null || buf.length == 0) {
            buf = new byte[8192];
        }
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int n;
            // Only the n bytes read in this pass are hashed, so stale bytes from a longer earlier
            // read never get in.
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
            return toHexString(digest.digest());
        } catch (Throwable t) {
            LogError("FileMD5, " + path + ", Throwable: " + t);
            return "";
        }
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Example: byte 0xA3 gives high nibble 10 and low nibble 3, so "a3". Masking with 0xF
            // removes the sign bits that >> copies in for negative bytes.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * Writes text to a file in the files folder (null context: the application's).
     */
    public static void writeToFile(Context context, String name, String text) {
        try {
            // appContext may return null; getFilesDir then throws and the write is only logged.
            File file = new File(appContext(context).getFilesDir(), name);
            // Replaces any earlier contents of the file.
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            LogError("writeToFile, " + name + ", Throwable: " + t);
        }
    }

    /**
     * The text of a file in the files folder, null when it is missing or cannot be read.
     */
    public static String readFromFile(Context context, String name) {
        try {
            File file = new File(appContext(context).getFilesDir(), name);
            // A missing file gives null without a log; other failures are logged and also give
            // null.
            if (!file.exists()) {
                return null;
            }
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            LogError("readFromFile, " + name + ", Throwable: " + t);
            return null;
        }
    }
}
