/*
 * Each constant pairs a provider with its class name. getName returns the constant's own name, so
 * its spelling must match the provider's package, here firebase.
 */
package com.weltara.sdk.crashlytics.base;

/**
 * Crash reporting providers. A constant's name is the provider's sub-package under
 * com.weltara.sdk.crashlytics, and getClazzName() its class there.
 */
public enum CrashlyticsType {
    firebase("MufFirebaseCrashlytics");

    private final String mClazzName;

    CrashlyticsType(String clazzName) {
        mClazzName = clazzName;
    }

    public String getName() {
        return name();
    }

    public String getClazzName() {
        return mClazzName;
    }
}
