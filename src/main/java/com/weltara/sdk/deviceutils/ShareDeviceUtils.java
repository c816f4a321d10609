/*
 * Each getter asks DeviceEnvironment for a folder path for the activity that ActivityUtil reports
 * as current. It logs the path under TAG when the static debug flag is on, then returns the path
 * unchanged.
 */
package com.weltara.sdk.deviceutils;

import android.util.Log;

import com.weltara.sdk.tools.ActivityUtil;

/**
 * Device values that DeviceUtilsManager.GetValue reads by method name; each getter takes no
 * argument and answers for the current activity.
 */
public class ShareDeviceUtils {
    private static final String TAG = "ShareDeviceUtils";
    private static final ShareDeviceUtils mInstance = new ShareDeviceUtils();
    /**
     * One flag shared by every caller of the singleton, off by default; setDebug switches logging
     * for both getters at once.
     */
    private static boolean mDebug = false;

    public static ShareDeviceUtils getInstance() {
        return mInstance;
    }

    public static void setDebug(boolean debug) {
        mDebug = debug;
    }

    public String GetPersistentDataPath() {
        // getCurrentActivity gives null when no activity is current, and that null is passed on to
        // DeviceEnvironment as it is.
        String path = DeviceEnvironment.GetPersistentDataPath(ActivityUtil.getInstance().getCurrentActivity());
        if (mDebug) {
            Log.d(TAG, "GetPersistentDataPath: " + path);
        }
        return path;
    }

    public String GetPersistentAssetsDataPath() {
        String path = DeviceEnvironment.GetPersistentAssetsDataPath(ActivityUtil.getInstance().getCurrentActivity());
        if (mDebug) {
            Log.d(TAG, "GetPersistentAssetsDataPath: " + path);
        }
        return path;
    }
}
