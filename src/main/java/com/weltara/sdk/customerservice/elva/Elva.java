/*
 * Adapts a generic customer-service contract to ElvaServiceHelper through one lazily created
 * instance. init checks that the parameter map holds the three required credential keys and passes
 * them, plus an optional gameObjectName, to the helper. show reads the "Show" mode, turns an
 * optional CustomData JSON string into a map and calls the matching helper screen with user fields
 * from the same map. init and show share no state in this class. Both methods turn bad input and
 * any thrown error into a false result, and they log only when isDebug() is true.
 */
package com.weltara.sdk.customerservice.elva;

import android.app.Activity;
import android.util.Log;

import com.weltara.sdk.ElvaServiceHelper;
import com.weltara.sdk.customerservice.base.CustomerServiceBase;
import com.weltara.sdk.tools.JsonUtil;
import com.weltara.sdk.tools.MapUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * @brief ELVA customer service implementation
 * 
 * This class implements CustomerServiceBase interface for ELVA customer service.
 * It provides functionality for initializing and showing ELVA customer service.
 */
public class Elva extends CustomerServiceBase {
    private final String TAG = "Elva";
    
    // Singleton instance
    private static Elva mInstance = null;
    
    /**
     * @brief Get singleton instance of Elva
     * @return Elva instance
     */
    public static Elva getInstance() {
        // The first check runs without the lock, so later calls skip synchronization. The second
        // check inside the lock stops two threads that both saw null from each building an
        // instance.
        if (mInstance == null) {
            synchronized (Elva.class) {
                if (mInstance == null) {
                    mInstance = new Elva();
                }
            }
        }
        return mInstance;
    }
    
    /**
     * @brief Private constructor for singleton pattern
     */
    private Elva() {
    }
    
    /**
     * @brief Get SDK version
     * @return SDK version string
     */
    @Override
    public String getSDKVersion() {
        // No version is read from the helper, so callers always get an empty string.
        return "";
    }
    
    /**
     * @brief Initialize ELVA customer service
     * 
     * @param activity Android activity
     * @param parameters Initialization parameters including app_secret, appid_android, domain2, gameObjectName
     * @return true if initialization successful, false otherwise
     */
    @Override
    public boolean init(final Activity activity, final HashMap<String, Object> parameters) {
        // A null map is rejected before any key lookup.
        if (parameters == null) {
            if (isDebug()) {
                Log.e(TAG, "init, parameters is null");
            }
            return false;
        }
        
        try {
            String appSecret = "";
            String appidAndroid = "";
            String appDomain = "";
            String gameObjectName = "";
            
            // containsKey tests only that the key is present, so a key mapped to null passes and
            // null is forwarded. A value that is not a String throws ClassCastException, which the
            // outer catch turns into false.
            if (parameters.containsKey("app_secret")) {
                appSecret = (String)parameters.get("app_secret");
            } else {
                if (isDebug()) {
                    Log.e(TAG, "init, app_secret is null");
                }
                return false;
            }
            
            // The required keys are checked in the order app_secret, domain2, appid_android, and
            // the first missing one ends init.
            if (parameters.containsKey("domain2")) {
                appDomain = (String)parameters.get("domain2");
            } else {
                if (isDebug()) {
                    Log.e(TAG, "init, domain2 is null");
                }
                return false;
            }
            
            if (parameters.containsKey("appid_android")) {
                appidAndroid = (String)parameters.get("appid_android");
            } else {
                if (isDebug()) {
                    Log.e(TAG, "init, appid_android is null");
                }
                return false;
            }
            
            // gameObjectName is optional and stays "" when the key is absent.
            if (parameters.containsKey("gameObjectName")) {
                gameObjectName = (String)parameters.get("gameObjectName");
            }
            
            // The helper takes the secret, then the domain, then the app id, which differs from
            // the order the keys were checked.
            ElvaServiceHelper.internalInit(activity, appSecret, appDomain, appidAndroid, gameObjectName);
            return true;
        } catch (Throwable t) {
            if (isDebug()) {
                Log.e(TAG, "init, Throwable: " + t.toString());
            }
        }
        
        return false;
    }
    
    /**
     * @brief Show ELVA customer service
     * 
     * @param activity Android activity
     * @param parameters Show parameters including Show, uid, serverId, userName, npcName, parseId, CustomData, showConversationFlag, defaultTabIndex
     * @return true if show successful, false otherwise
     */
    @Override
    public boolean show(final Activity activity, final HashMap<String, Object> parameters) {
        if (parameters == null || !parameters.containsKey("Show")) {
            if (isDebug()) {
                Log.e(TAG, "show, parameters is null or Show not found in parameters ");
            }
            return false;
        }
        try {
            // A non-String "Show" value throws here and ends in the outer catch, which returns
            // false.
            String showModeType = (String)parameters.get("Show");
            HashMap<String, Object> customDataMap = null;
            // CustomData failures are kept inside this inner block. When reading or parsing fails,
            // customDataMap stays null and the chosen screen still opens without custom data.
            try {
                String customData = (String)parameters.get("CustomData");
                JSONObject customDataJSONObject = new JSONObject(customData);
                customDataMap = JsonUtil.jsonToHashMap(customDataJSONObject);
            }catch(Throwable t) {
                customDataMap = null;
                if(isDebug()){
                    Log.w(TAG, "show, CustomData, Throwable: " + t.toString());
                }
            }
            
            // Example: Show="Conversation" with uid="42" and serverId=3 calls
            // showConversation("42", 3, map). Any mode other than the three listed returns false
            // without calling the helper.
            if ("FAQList".equals(showModeType)) {
                ElvaServiceHelper.showFAQList(customDataMap);
            } else if ("Conversation".equals(showModeType)) {
                ElvaServiceHelper.showConversation(
                    MapUtil.getStringValue(parameters, "uid"), 
                    MapUtil.getIntValue(parameters, "serverId"), 
                    customDataMap
                );
            } else if ("OPList".equals(showModeType)) {
                // OPList forwards eight values, all read from the same map except the parsed
                // custom data.
                ElvaServiceHelper.showElvaChatServiceOPFrom2dx(
                    MapUtil.getStringValue(parameters, "npcName"), 
                    MapUtil.getStringValue(parameters, "userName"), 
                    MapUtil.getStringValue(parameters, "uid"), 
                    MapUtil.getStringValue(parameters, "parseId"),
                    MapUtil.getIntValue(parameters, "serverId"),
                    MapUtil.getStringValue(parameters, "showConversationFlag"), 
                    customDataMap, 
                    MapUtil.getIntValue(parameters, "defaultTabIndex")
                );
            } else {
                return false;
            }
            // true only means the helper call returned without throwing.
            return true;
        } catch (Throwable t) {
            if (isDebug()) {
                Log.e(TAG, "show, Throwable: " + t.toString());
            }
        }
        return false;
    }
}
