/*
 * Adapts the generic customer-service contract to ZendeskServiceHelper through a lazily created
 * shared instance. init requires a non-empty channel_key and forwards it together with optional
 * language and field-key names. show parses an optional CustomData JSON string and pushes uid and
 * userName to the helper. It then opens either a conversation or the messaging view. FAQList and
 * unknown modes are rejected, and thrown errors become false.
 */
package com.weltara.sdk.customerservice.zendesk;

import android.app.Activity;
import android.util.Log;

import com.weltara.sdk.ZendeskServiceHelper;
import com.weltara.sdk.customerservice.base.CustomerServiceBase;
import com.weltara.sdk.tools.JsonUtil;
import com.weltara.sdk.tools.MapUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Zendesk 客服实现类
 */
public class Zendesk extends CustomerServiceBase {
  private static final String TAG = "Zendesk";
  
  private static Zendesk sInstance = null;
  
  public static Zendesk getInstance() {
    // The unlocked check avoids synchronization once the instance exists. The locked re-check
    // keeps racing first callers from creating two instances.
    if (sInstance == null) {
      synchronized (Zendesk.class) {
        if (sInstance == null) {
          sInstance = new Zendesk();
        }
      }
    }
    return sInstance;
  }
  
  @Override
  public String getSDKVersion() {
    return "";
  }

  @Override
  public boolean init(Activity activity, HashMap<String, Object> parameters) {
    if (parameters == null) {
      if (isDebug()) {
        Log.e(TAG, "init, parameters is null");
      }
      return false;
    }
    
    // channel_key 是必须的
    String channelKey = MapUtil.getStringValue(parameters, "channel_key");
    // An empty channel_key stops init before the helper is called.
    if (channelKey.isEmpty()) {
      if (isDebug()) {
        Log.e(TAG, "init, channel_key is empty");
      }
      return false;
    }
    
    try {
      // The order matters: channel key, gameObjectName and language come first, then the field
      // keys for entry point, server id, user id and user name.
      ZendeskServiceHelper.internalInit(
          activity,
          channelKey,
          MapUtil.getStringValue(parameters, "gameObjectName"),
          MapUtil.getStringValue(parameters, "language"),
          MapUtil.getStringValue(parameters, "entry_point_field_key"),
          MapUtil.getStringValue(parameters, "server_id_field_key"),
          MapUtil.getStringValue(parameters, "user_id_field_key"),
          MapUtil.getStringValue(parameters, "user_name_field_key"));
      return true;
    } catch (Throwable t) {
      if (isDebug()) {
        Log.e(TAG, "init, Throwable: " + t);
      }
    }
    return false;
  }

  @Override
  public boolean show(Activity activity, HashMap<String, Object> parameters) {
    if (parameters == null || !parameters.containsKey("Show")) {
      if (isDebug()) {
        Log.e(TAG, "show, parameters is null or Show missing");
      }
      return false;
    }

    try {
      String showType = MapUtil.getStringValue(parameters, "Show");
      HashMap<String, Object> customData = null;
      try {
        String rawCustomData = MapUtil.getStringValue(parameters, "CustomData");
        // An empty CustomData skips parsing. Malformed JSON is logged as a warning. In both cases
        // customData stays null and show carries on.
        if(!rawCustomData.isEmpty()) {
          JSONObject customDataJSONObject = new JSONObject(rawCustomData);
          customData = JsonUtil.jsonToHashMap(customDataJSONObject);
        }
      } catch (Throwable t) {
        if (isDebug()) {
          Log.w(TAG, "show, parse custom data failed: " + t);
        }
      }

      // Messaging SDK 不支持 FAQList
      ZendeskServiceHelper.setUserId(MapUtil.getStringValue(parameters, "uid"));
      // The user id and name are set for every mode, including FAQList and unknown modes that then
      // return false.
      ZendeskServiceHelper.setUserName(MapUtil.getStringValue(parameters, "userName"));

      if ("FAQList".equals(showType)) {
        // This warning is logged even when debug mode is off.
        Log.w(TAG, "show, FAQList is not supported by Zendesk Messaging SDK");
        return false;
      } else if ("Conversation".equals(showType)) {
        ZendeskServiceHelper.showConversation(
            MapUtil.getStringValue(parameters, "uid"),
            MapUtil.getIntValue(parameters, "serverId"),
            customData);
        return true;
      } else if ("OPList".equals(showType)) {
        // defaultTabIndex is read only for OPList.
        int tabIndex = MapUtil.getIntValue(parameters, "defaultTabIndex");
        ZendeskServiceHelper.showMessaging(
            MapUtil.getStringValue(parameters, "uid"),
            MapUtil.getIntValue(parameters, "serverId"),
            customData, tabIndex);
        return true;
      }
    } catch (Throwable t) {
      if (isDebug()) {
        Log.e(TAG, "show, Throwable: " + t);
      }
    }
    // Unrecognized Show values fall through to here, as do errors caught above.
    return false;
  }
}
