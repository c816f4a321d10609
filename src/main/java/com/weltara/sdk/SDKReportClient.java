/*
 * Builds report entries from a type and string params and stores them as one JSON array string
 * under the entries key of the SharedPreferences given to Init. MUFSend orders the params, then
 * either queues the entry in memory or appends it at once. append adds the tag and version that
 * Init set. Entries queued before Init are written only when Init runs, so they also get Init's
 * tag and version. Init and MUFSend are synchronized on the class, so the flush and new sends do
 * not interleave.
 */
package com.weltara.sdk;

import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Appends launch report entries (type, tag, version, ordered params) as a JSON array to the
 * preferences given to Init. Entries sent before Init are kept and written by Init.
 */
public class SDKReportClient {
    private static final String TAG = "SDKReportClient";
    private static final String KEY_ENTRIES = "entries";

    private static SharedPreferences mPreferences = null;
    private static String mTag = "";
    private static String mVersion = "";
    private static final List<JSONObject> mPending = new ArrayList<>();

    /**
     * Keeps the preferences and tag and reads the text of the version element from versionXml,
     * which it closes.
     */
    public static synchronized void Init(SharedPreferences preferences, InputStream versionXml, String tag) {
        mPreferences = preferences;
        // A null tag becomes empty, so every stored entry has a text tag.
        mTag = tag == null ? "" : tag;
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(versionXml, null);
            // Stops at the first version start tag anywhere in the document and reads its text
            // with nextText. If there is no such tag or parsing fails, mVersion keeps its previous
            // value.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "version".equals(parser.getName())) {
                    mVersion = parser.nextText().trim();
                    break;
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "Init, version, Throwable: " + t);
        } finally {
            try {
                // Closed even when parsing fails; an error from close is ignored.
                versionXml.close();
            } catch (Throwable t) {
            }
        }
        // The flush comes after the version is read, so queued entries carry it.
        for (JSONObject entry : mPending) {
            append(entry);
        }
        mPending.clear();
    }

    /**
     * params go in the order their "rank" value lists (comma separated), then any key it leaves
     * out; "rank" itself is not stored.
     */
    public static synchronized void MUFSend(String type, HashMap<String, String> params) {
        try {
            JSONObject ordered = new JSONObject();
            if (params != null) {
                String rank = params.get("rank");
                if (rank != null) {
                    // Example: rank "b, a,x" with params a, b, c puts b then a, skips x because it
                    // is absent, and leaves c to the loop below. A key repeated in rank is put
                    // only once.
                    for (String key : rank.split(",")) {
                        key = key.trim();
                        if (params.containsKey(key) && !ordered.has(key)) {
                            ordered.put(key, params.get(key));
                        }
                    }
                }
                // Keys not named in rank follow in the HashMap's iteration order, which is not
                // fixed.
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (!"rank".equals(param.getKey()) && !ordered.has(param.getKey())) {
                        ordered.put(param.getKey(), param.getValue());
                    }
                }
            }
            JSONObject entry = new JSONObject();
            entry.put("type", type);
            entry.put("params", ordered);
            // Before Init there are no preferences, so the entry waits in mPending.
            if (mPreferences == null) {
                mPending.add(entry);
            } else {
                append(entry);
            }
        } catch (Throwable t) {
            Log.e(TAG, "MUFSend, Throwable: " + t);
        }
    }

    /**
     * Not synchronized itself; MUFSend takes the class lock.
     */
    public static void SendError(String error) {
        HashMap<String, String> param = new HashMap<>();
        param.put("error", error);
        MUFSend("Error", param);
    }

    private static void append(JSONObject sent) {
        try {
            JSONObject entry = new JSONObject();
            entry.put("type", sent.get("type"));
            entry.put("tag", mTag);
            entry.put("version", mVersion);
            entry.put("params", sent.get("params"));
            // Each append rereads and rewrites the whole array string. apply updates the in-memory
            // preferences at once, so the next append sees this entry. A stored value that is not
            // a JSON array makes this throw, and the entry is logged and dropped.
            JSONArray entries = new JSONArray(mPreferences.getString(KEY_ENTRIES, "[]"));
            entries.put(entry);
            mPreferences.edit().putString(KEY_ENTRIES, entries.toString()).apply();
        } catch (Throwable t) {
            Log.e(TAG, "append, Throwable: " + t);
        }
    }
}
