/*
 * Holds one static debug flag, false until setDebug, which every provider reads through isDebug.
 */
package com.weltara.sdk.crashlytics.base;

/**
 * The debug switch the crash reporting providers log under.
 */
public class MufCrashlyticsUtil {
    private static boolean mDebug = false;

    public static void setDebug(boolean debug) {
        mDebug = debug;
    }

    public static boolean isDebug() {
        return mDebug;
    }
}
