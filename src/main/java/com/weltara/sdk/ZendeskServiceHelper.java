/*
 * Bridges a Unity game to the Zendesk messaging SDK. Unity passes in JSON or plain arguments,
 * static fields keep the activity, channel key, field keys and cached user data, and results go
 * back to a named game object through UnitySendMessage. init parses the JSON, then internalInit
 * validates it, stores the state and initializes the SDK. loginUser and showMessaging do nothing
 * useful until sInitialized is set. Before each messaging screen opens, conversation fields and
 * tags are cleared and rebuilt from the cached user data and the ext map.
 */
package com.weltara.sdk;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import zendesk.android.Zendesk;
import zendesk.messaging.android.DefaultMessagingFactory;

public class ZendeskServiceHelper {
    private static final String TAG = "ZendeskServiceHelper";
    /**
     * An ext key with this prefix becomes a conversation field named by the rest of the key, e.g.
     * "zd_field_vip" sets field "vip".
     */
    private static final String FIELD_PREFIX = "zd_field_";
    /**
     * An ext key with this prefix becomes a tag named by the rest of the key, unless its value
     * reads as false (see shouldSkipTag).
     */
    private static final String TAG_PREFIX = "zd_tag_";

    /**
     * Its application is handed to Zendesk.initialize; showMessaging falls back to
     * UnityPlayer.currentActivity when it is null.
     */
    private static Activity sActivity;
    private static String sChannelKey = "";
    /**
     * Receives init results, and login results when loginUser gets no name; while empty, those
     * results are dropped.
     */
    private static String sGameObjectName = "";
    private static String sLanguage = "";
    /**
     * Conversation field IDs set at init; an empty ID turns off the matching field in
     * buildConversationFields.
     */
    private static String sEntryPointFieldKey = "";
    private static String sServerIdFieldKey = "";
    private static String sUserIdFieldKey = "";
    private static String sUserNameFieldKey = "";
    /**
     * Filled by the setters and by any non-empty uid passed to showConversation or showMessaging;
     * used when no uid is given.
     */
    private static String sUserId = "";
    private static String sUserName = "";
    /**
     * Set only after Zendesk.initialize returns without throwing, and never cleared again.
     */
    private static boolean sInitialized = false;

    /**
     * Overload for Unity calls that carry no activity; it uses the current Unity activity.
     */
    public static void init(String initParams) {
        init(UnityPlayer.currentActivity, initParams);
    }

    /**
     * Expects a JSON object string; optString turns missing keys into empty strings, so JSON
     * without channel_key fails later with "channel key is empty".
     */
    public static void init(Activity activity, String initParams) {
        if (TextUtils.isEmpty(initParams)) {
            // sGameObjectName has not been read from these params yet, so this result reaches
            // Unity only if an earlier init stored a name.
            sendInitResult(false, "init parameters is empty");
            return;
        }

        try {
            JSONObject params = new JSONObject(initParams);
            internalInit(
                activity,
                params.optString("channel_key"),
                params.optString("gameObjectName"),
                params.optString("language"),
                params.optString("entry_point_field_key"),
                params.optString("server_id_field_key"),
                params.optString("user_id_field_key"),
                params.optString("user_name_field_key")
            );
        } catch (Throwable e) {
            // Catches malformed JSON and passes the parser's message back to Unity.
            Log.e(TAG, "init, parse parameters failed", e);
            sendInitResult(false, "init parse failed: " + e.getMessage());
        }
    }

    public static void internalInit(Activity activity, String channelKey, String gameObjectName, String language,
        String entryPointFieldKey, String serverIdFieldKey, String userIdFieldKey, String userNameFieldKey) {
        // A null activity is replaced by the current Unity activity before it is checked.
        if (activity == null) {
            activity = UnityPlayer.currentActivity;
        }

        if (activity == null) {
            sendInitResult(false, "activity is null");
            return;
        }

        // Each check returns before any static field is written, so an earlier good configuration
        // stays in place.
        if (TextUtils.isEmpty(channelKey)) {
            sendInitResult(false, "channel key is empty");
            return;
        }

        sActivity = activity;
        sChannelKey = channelKey;
        // Nulls are stored as empty strings, so later checks need only TextUtils.isEmpty.
        sGameObjectName = gameObjectName == null ? "" : gameObjectName;
        sLanguage = language == null ? "" : language;
        sEntryPointFieldKey = entryPointFieldKey == null ? "" : entryPointFieldKey;
        sServerIdFieldKey = serverIdFieldKey == null ? "" : serverIdFieldKey;
        sUserIdFieldKey = userIdFieldKey == null ? "" : userIdFieldKey;
        sUserNameFieldKey = userNameFieldKey == null ? "" : userNameFieldKey;

        try {
            // Both callbacks only log; the result sent to Unity depends only on whether this call
            // throws, not on the callback outcome.
            Zendesk.initialize(sActivity.getApplication(),
                sChannelKey,
                identity -> Log.e(TAG, "Zendesk initialize callback success"),
                error -> Log.e(TAG, "Zendesk initialize callback failed", error),
                new DefaultMessagingFactory());
            sInitialized = true;
            sendInitResult(true, "success");
        } catch (Throwable e) {
            Log.e(TAG, "internalInit failed", e);
            sendInitResult(false, e.getMessage());
        }
    }

    public static void setSDKLanguage(String language) {
        sLanguage = language == null ? "" : language;
    }

    /**
     * showMessaging uses this cached ID for the user ID field when it gets an empty uid.
     */
    public static void setUserId(String userId) {
        sUserId = userId == null ? "" : userId;
    }

    public static void setUserName(String userName) {
        sUserName = userName == null ? "" : userName;
    }

    /**
     * Only the token's presence is logged, never the token itself. The result goes to
     * gameObjectName, or to the init-time object when that is empty.
     */
    public static void loginUser(String jwtToken, String gameObjectName) {
        Log.i(TAG, "loginUser, jwtToken present:" + !TextUtils.isEmpty(jwtToken));
        String resultObjectName = TextUtils.isEmpty(gameObjectName) ? sGameObjectName : gameObjectName;
        if (!sInitialized) {
            sendLoginResult(resultObjectName, false, "loginUser before init");
            return;
        }

        if (TextUtils.isEmpty(jwtToken)) {
            sendLoginResult(resultObjectName, false, "jwt token is empty");
            return;
        }

        try {
            // Success and failure arrive through the callbacks; a synchronous exception is
            // reported through the catch below instead.
            Zendesk.getInstance().loginUser(jwtToken,
                identity -> {
                    Log.i(TAG, "loginUser success");
                    sendLoginResult(resultObjectName, true, "success");
                },
                error -> {
                    Log.e(TAG, "loginUser failed", error);
                    // A null error is reported with an empty message.
                    sendLoginResult(resultObjectName, false, error == null ? "" : error.getMessage());
                });
        } catch (Throwable e) {
            Log.e(TAG, "loginUser failed", e);
            sendLoginResult(resultObjectName, false, e.getMessage());
        }
    }

    /**
     * Caches a non-empty uid, then delegates; showMessaging repeats the same caching.
     */
    public static void showConversation(String uid, int serverId, HashMap<String, Object> ext) {
        if (!TextUtils.isEmpty(uid)) {
            sUserId = uid;
        }
        showMessaging(uid, serverId, ext);
    }

    public static void showMessaging(String uid, int serverId, HashMap<String, Object> ext) {
        // Uses Integer.MAX_VALUE as defaultTabIndex.
        showMessaging(uid, serverId, ext, Integer.MAX_VALUE);
    }

    public static void showMessaging(String uid, int serverId, HashMap<String, Object> ext, int defaultTabIndex) {
        // The not-initialized case is reported through the init callback, OnInitSuccess, with
        // result false.
        if (!sInitialized) {
            sendInitResult(false, "showMessaging before init");
            return;
        }

        Activity activity = sActivity;
        if (activity == null) {
            activity = UnityPlayer.currentActivity;
        }

        if (activity == null) {
            Log.e(TAG, "showMessaging, activity is null");
            return;
        }

        if (!TextUtils.isEmpty(uid)) {
            sUserId = uid;
        }

        Log.i(TAG, "showMessaging, uid=" + uid + ", cachedUserId=" + sUserId + ", userName=" + sUserName
            + ", serverId=" + serverId + ", defaultTabIndex=" + defaultTabIndex + ", customData=" + ext);
        // Metadata is applied before the UI opens. Its failures are caught and logged inside, so
        // the screen still opens.
        applyConversationMetadata(uid, serverId, ext, defaultTabIndex);

        try {
            Zendesk.getInstance().getMessaging().showMessaging(activity);
        } catch (Throwable e) {
            Log.e(TAG, "showMessaging failed", e);
        }
    }

    private static void applyConversationMetadata(String uid, int serverId, HashMap<String, Object> ext, int defaultTabIndex) {
        try {
            // Clearing first stops fields and tags from an earlier call carrying over when the new
            // ext leaves them out.
            Zendesk.getInstance().getMessaging().clearConversationFields();
            Zendesk.getInstance().getMessaging().clearConversationTags();

            Map<String, Object> fields = buildConversationFields(uid, serverId, ext, defaultTabIndex);
            Log.i(TAG, "applyConversationMetadata, fieldKeys(entry/server/userId/userName)="
                + sEntryPointFieldKey + "/" + sServerIdFieldKey + "/" + sUserIdFieldKey + "/" + sUserNameFieldKey + ", fields=" + fields);
            if (!fields.isEmpty()) {
                Zendesk.getInstance().getMessaging().setConversationFields(fields);
            }

            List<String> tags = buildConversationTags(ext);
            Log.i(TAG, "applyConversationMetadata, tags=" + tags);
            if (!tags.isEmpty()) {
                Zendesk.getInstance().getMessaging().setConversationTags(tags);
            }
        } catch (Throwable e) {
            Log.e(TAG, "applyConversationMetadata failed", e);
        }
    }

    /**
     * Prefixed ext entries are written last, so they override a configured field with the same ID.
     * Example: sServerIdFieldKey "123", serverId 7 and ext {"zd_field_123": "x"} give {"123":
     * "x"}.
     */
    private static Map<String, Object> buildConversationFields(String uid, int serverId, HashMap<String, Object> ext, int defaultTabIndex) {
        Map<String, Object> fields = new HashMap<>();

        // String.valueOf turns a null entry_point value into the text "null".
        if (!TextUtils.isEmpty(sEntryPointFieldKey) && ext != null && ext.containsKey("entry_point")) {
            fields.put(sEntryPointFieldKey, String.valueOf(ext.get("entry_point")));
        }

        // A serverId of zero or less adds no server field.
        if (!TextUtils.isEmpty(sServerIdFieldKey) && serverId > 0) {
            fields.put(sServerIdFieldKey, String.valueOf(serverId));
        }

        // The uid argument wins over the cached sUserId.
        if (!TextUtils.isEmpty(sUserIdFieldKey) && !TextUtils.isEmpty(uid)) {
            fields.put(sUserIdFieldKey, uid);
        } else if (!TextUtils.isEmpty(sUserIdFieldKey) && !TextUtils.isEmpty(sUserId)) {
            fields.put(sUserIdFieldKey, sUserId);
        }

        if (!TextUtils.isEmpty(sUserNameFieldKey) && !TextUtils.isEmpty(sUserName)) {
            fields.put(sUserNameFieldKey, sUserName);
        }

        if (ext != null) {
            for (Map.Entry<String, Object> entry : ext.entrySet()) {
                String key = entry.getKey();
                if (TextUtils.isEmpty(key) || !key.startsWith(FIELD_PREFIX)) {
                    continue;
                }

                String fieldKey = key.substring(FIELD_PREFIX.length());
                if (!TextUtils.isEmpty(fieldKey)) {
                    fields.put(fieldKey, normalizeFieldValue(entry.getValue()));
                }
            }
        }

        return fields;
    }

    /**
     * Tags from zd_tags come first, then tags from zd_tag_ keys in HashMap iteration order, which
     * is unspecified.
     */
    private static List<String> buildConversationTags(HashMap<String, Object> ext) {
        List<String> tags = new ArrayList<>();
        if (ext == null) {
            return tags;
        }

        if (ext.containsKey("zd_tags")) {
            Object rawTags = ext.get("zd_tags");
            if (rawTags != null) {
                // Splits on commas and semicolons, e.g. "VIP;new player" gives the tags "vip" and
                // "new_player".
                String[] splitTags = rawTags.toString().split("[,;]");
                for (String tag : splitTags) {
                    addTag(tags, tag);
                }
            }
        }

        for (Map.Entry<String, Object> entry : ext.entrySet()) {
            String key = entry.getKey();
            if (TextUtils.isEmpty(key) || !key.startsWith(TAG_PREFIX)) {
                continue;
            }

            // A null value keeps the tag; "0", "false" or "no", in any case and with any
            // surrounding spaces, drops it.
            if (shouldSkipTag(entry.getValue())) {
                continue;
            }

            addTag(tags, key.substring(TAG_PREFIX.length()));
        }

        return tags;
    }

    private static boolean shouldSkipTag(Object value) {
        if (value == null) {
            return false;
        }

        String normalized = String.valueOf(value).trim().toLowerCase(Locale.US);
        return "0".equals(normalized) || "false".equals(normalized) || "no".equals(normalized);
    }

    private static void addTag(List<String> tags, String rawTag) {
        String tag = sanitizeTag(rawTag);
        // Drops tags that are empty after sanitizing, and duplicates. Comparing the sanitized form
        // makes "VIP" and "vip" one tag.
        if (!TextUtils.isEmpty(tag) && !tags.contains(tag)) {
            tags.add(tag);
        }
    }

    private static String sanitizeTag(String rawTag) {
        if (rawTag == null) {
            return "";
        }

        // Every character outside a-z, 0-9, underscore and hyphen becomes an underscore, e.g. "a
        // b!" gives "a__b_" and then "a_b_" after collapsing.
        String tag = rawTag.trim()
            .toLowerCase(Locale.US)
            .replaceAll("[^a-z0-9_-]", "_");
        // Collapse runs of underscores into a single one
        while (tag.contains("__")) {
            tag = tag.replace("__", "_");
        }
        return tag;
    }

    private static Object normalizeFieldValue(Object value) {
        // Strings, numbers and booleans pass through unchanged; other objects become their
        // toString text, and null becomes an empty string.
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }

        return value == null ? "" : value.toString();
    }

    /**
     * Skipped when no game object is known. Success and failure both go to OnInitSuccess as JSON
     * with "result" and "message".
     */
    private static void sendInitResult(boolean result, String message) {
        if (TextUtils.isEmpty(sGameObjectName)) {
            return;
        }

        try {
            JSONObject callback = new JSONObject();
            callback.put("result", result);
            callback.put("message", message == null ? "" : message);
            UnityPlayer.UnitySendMessage(sGameObjectName, "OnInitSuccess", callback.toString());
        } catch (Throwable e) {
            Log.e(TAG, "sendInitResult failed", e);
        }
    }

    /**
     * Uses the same JSON shape as the init result, sent to OnLoginUserResult on the given object.
     */
    private static void sendLoginResult(String gameObjectName, boolean result, String message) {
        if (TextUtils.isEmpty(gameObjectName)) {
            return;
        }

        try {
            JSONObject callback = new JSONObject();
            callback.put("result", result);
            callback.put("message", message == null ? "" : message);
            UnityPlayer.UnitySendMessage(gameObjectName, "OnLoginUserResult", callback.toString());
        } catch (Throwable e) {
            Log.e(TAG, "sendLoginResult failed", e);
        }
    }
}
