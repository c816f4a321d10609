/*
 * A single shared instance answers integer lookups by key from one JSONObject that it holds for
 * its whole life.
 */
package com.bytedance.hades.downloader.impl.settings;

import org.json.JSONObject;

/**
 * The downloader's settings; nothing in this project sets any, so each lookup answers its default.
 */
public class DownloadSetting {
    private static final DownloadSetting sInstance = new DownloadSetting();
    private final JSONObject mSettings = new JSONObject();

    public static DownloadSetting getInstance() {
        return sInstance;
    }

    public int optInt(String key, int defaultValue) {
        // optInt answers the default for a missing key or for a value that cannot be read as a
        // number.
        return mSettings.optInt(key, defaultValue);
    }
}
