/*
 * Bridges Unity calls to the AIHelp support SDK. init parses a JSON parameter string, registers
 * listeners for initialization, login and enterprise-auth events, and initializes the SDK. The
 * initialization result goes back to the Unity object named by mGameObjectName through a
 * reflective UnitySendMessage call. User details reach AIHelp through AIHelpSupport.login, which
 * both updateUserInfo overloads end in, and the show methods call updateUserInfo before opening a
 * chat entrance or FAQ screen. The entrance id picked by the OP chat calls is kept in
 * defaultEntranceId and reused by the plain chat calls.
 */
package com.weltara.sdk;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.aihelp.config.FaqConfig;
import net.aihelp.config.LoginConfig;
import net.aihelp.config.UserConfig;
import net.aihelp.config.enums.ShowConversationMoment;
import net.aihelp.event.Acknowledgment;
import net.aihelp.event.AsyncEventListener;
import net.aihelp.event.EventType;
import net.aihelp.init.AIHelpSupport;

import org.json.JSONException;
import org.json.JSONObject;

public class ElvaServiceHelper {
    private static final String TAG = "ElvaServiceHelper";
    /**
     * Unity object that receives OnInitSuccess; an empty value makes SendUnityMessage drop the
     * message.
     */
    public static String mGameObjectName;
    private static ElvaServiceHelper instance;

    /**
     * Set by showElvaChatServiceOPFrom2dx; while it is empty, the non-OP chat calls log in but
     * show nothing.
     */
    private static String defaultEntranceId = "";

    private String userId;
    private String userName;

    /**
     * Lazily created holder for the userId and userName set through setUserId and setUserName.
     */
    public static ElvaServiceHelper getInstance() {
        if (instance == null) {
            instance = new ElvaServiceHelper();
        }
        return instance;
    }

    public InitListenerClass initListener = new InitListenerClass();
    public class InitListenerClass implements AsyncEventListener {
        /**
         * Turns the init event JSON into {"result":..., "message":...} for Unity; e.g.
         * {"isSuccess":true,"message":"ok"} sends result true and message "ok". A missing key or
         * bad JSON sends result false with the exception text as the message, still under
         * OnInitSuccess.
         */
        @Override
        public void onAsyncEventReceived(String event, Acknowledgment acknowledgment) {
            String message = "";
            boolean result = false;
            try {
                Log.d(TAG, "OnInitResult:" + event);
                JSONObject eventObject = new JSONObject(event);
                result = eventObject.getBoolean("isSuccess");
                message = eventObject.getString("message");
            } catch (JSONException e) {
                Log.e(TAG, "internalInitError:" + e);
                message = e.toString();
                result = false;
            }

            Map<String, Object> map = new HashMap<>();
            map.put("result",result);
            map.put("message",message);

            JSONObject jsonObject = new JSONObject(map);
            SendUnityMessage(mGameObjectName, "OnInitSuccess", jsonObject.toString());
        }
    }

    public LoginListenerClass loginListener = new LoginListenerClass();
    public class LoginListenerClass implements AsyncEventListener {
        @Override
        public void onAsyncEventReceived(String event, Acknowledgment acknowledgment) {
            Log.d(TAG, "OnLoginReceived:" + event);
        }
    }

    public AuthListenerClass authListener = new AuthListenerClass();
    public class AuthListenerClass implements AsyncEventListener {
        @Override
        public void onAsyncEventReceived(String event, Acknowledgment acknowledgment) {
            Log.d(TAG, "OnAuthReceived:" + event);
        }
    }

    //InitSDK
    public static void init(String parmsJson){
        if (TextUtils.isEmpty(parmsJson)){
            Log.e(TAG, "init, parameters is null or Empty");
            return;
        }
        //init params
        boolean isLog = false;
        String appSecret = "";
        String domain2 = "";
        String appid_android = "";
        String language = "";
        String gameObjectName = "";
        try {
            JSONObject parmsObject = new JSONObject(parmsJson);
            // Log output in the checks below is enabled only by the "sandbox" flag; if the JSON
            // fails to parse, the flag is still false and nothing is printed.
            isLog = parmsObject.optBoolean("sandbox");

            appSecret = parmsObject.optString("app_secret");
            domain2 = parmsObject.optString("domain2");
            appid_android = parmsObject.optString("appid_android");
            language = parmsObject.optString("language");

            gameObjectName = parmsObject.optString("gameObjectName");
        } catch (Exception error) {
            if (isLog){
                error.printStackTrace();
            }
            return;
        }
        if (TextUtils.isEmpty(appSecret)){
            if (isLog){
                Log.e(TAG, "init, app_secret is null or Empty");
            }
            return;
        }
        if (TextUtils.isEmpty(domain2)){
            if (isLog){
                Log.e(TAG, "init, domain2 is null or Empty");
            }
            return;
        }
        if (TextUtils.isEmpty(appid_android)){
            if (isLog){
                Log.e(TAG, "init, appid_android is null or Empty");
            }
            return;
        }
        //init
        internalInit(UnityPlayer.currentActivity, gameObjectName, appSecret, domain2, appid_android, language);

    }

    /**
     * Sends the whole map as custom-data JSON and the value under "custom-tag-game" as the user
     * tags. Keys are cast to String until that key is found. Any Throwable is logged and ends the
     * call with no login.
     */
    public static void updateUserInfo(String userId, String userName, String serverid, HashMap map){
        try {
            // A null map becomes empty, so custom data is "{}" and tags are "".
            if (map == null) {
                map = new HashMap();
            }
            JSONObject jsonObject = new JSONObject(map);
            Iterator it = map.entrySet().iterator();
            String tags = "";
            while(it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                String key = (String) pair.getKey();
                Object value = pair.getValue();
                // For {"custom-tag-game":"vip", "lv":"3"}, tags is "vip" while custom data still
                // holds both entries.
                if (key.equals("custom-tag-game")){
                    tags = (String) value;
                    break;
                }
            }
            updateUserInfo(userId, userName, serverid, tags,jsonObject.toString());
        } catch (Throwable error) {
            Log.e(TAG, "updateUserInfo Error:" + error);
        }
    }

    /**
     * Builds a UserConfig and a LoginConfig from the given values and logs in with them; callers
     * such as setServerId and showFAQ pass null for the fields they do not set. Exceptions from
     * the builders or the login are logged and swallowed.
     */
    public static void updateUserInfo(String userId, String userName, String serverid, String tags,String customdata){
            try {
                UserConfig userConfig = new UserConfig.Builder()
                        .setUserName(userName)
                        .setServerId(serverid)
                        .setUserTags(tags)
                        .setCustomData(customdata)
                        .build();

                LoginConfig loginConfig = new LoginConfig.Builder()
                        .setUserId(userId)
                        .setUserConfig(userConfig)
                        .build();

                AIHelpSupport.login(loginConfig);

            } catch (Exception e) {
                Log.e(TAG, "updateUserInfo Error:" + e);
            }
    }

    public static void showElvaChatServiceFrom2dx(String userId, String userName, String userRole,
                                                  String appId, int serverId, String vip, HashMap map) {
        // userRole, not userId, is sent as the login user id, and serverId goes as its decimal
        // string.
        updateUserInfo(userRole, userName, String.valueOf(serverId), map);
        try {
            // Opens the entrance last chosen by showElvaChatServiceOPFrom2dx; before any OP call,
            // nothing is shown.
            if(!TextUtils.isEmpty(defaultEntranceId)) {
                AIHelpSupport.show(defaultEntranceId);
            }
        } catch (Exception e) {
            Log.e(TAG, "showElvaChatServiceFrom2dx2 Error:" + e);
        }
    }

    public static void showElvaChatServiceFrom2dx(String userId, String userName, String userRole,
                                                  String appId, int serverId, String vip) {
        // Same as the map overload but with no extra user data, so tags are "" and custom data is
        // "{}".
        updateUserInfo(userRole, userName, String.valueOf(serverId),null);
        try {
            if(!TextUtils.isEmpty(defaultEntranceId)) {
                AIHelpSupport.show(defaultEntranceId);
            }
        } catch (Exception e) {
            Log.e(TAG, "showElvaChatServiceFrom2dx1 Error:" + e);
        }
    }

    public static void showElvaChatServiceOPFrom2dx(String userId, String userName, String userRole,
                                                    String appId, int serverId, String vip,
                                                    HashMap<String, Object> map) {
        showElvaChatServiceOPFrom2dx(userId, userName, userRole, appId, serverId, vip, map, Integer.MAX_VALUE);
    }

    public static void showElvaChatServiceOPFrom2dx(String userId, String userName, String userRole,
                                                    String appId, int serverId, String vip,
                                                    HashMap<String, Object> map,int entryType) {
        updateUserInfo(userRole, userName, String.valueOf(serverId), map);
        String welcomeText = "";
        try {
            // A null map makes containsKey throw here; the catch leaves welcomeText as "", which
            // is then stored and shown.
            if(map.containsKey("anotherWelcomeText")){
                // The value under "anotherWelcomeText" is passed to AIHelpSupport.show as the
                // entrance id; e.g. "E1" opens entrance E1 and makes later plain chat calls reuse
                // it.
                welcomeText = map.get("anotherWelcomeText").toString();
                Log.e(TAG, "WelcomeText:"+welcomeText);
            }
        } catch (Exception e) {
            Log.e(TAG, "WelcomeTextError:" + e);
        }
        try {
            defaultEntranceId = welcomeText;
        } catch (Exception e) {
            Log.e(TAG, "SetEntranceIdError:" + e);
        }
        try {
            AIHelpSupport.show(welcomeText);
        } catch (Exception e) {
            Log.e(TAG, "AIHelpSupportShowError:" + e);
        }
    }

    public static void setElvaCallback(String gameObjectName) {
        mGameObjectName = gameObjectName;
    }

    public static void showFAQ(String faqId){
        AIHelpSupport.showSingleFAQ(faqId, ShowConversationMoment.ALWAYS);
    }

    //ShowFAQ
    public static void showFAQ(String faqId, HashMap map){
        // Logs in with only the map's tags and custom data; user id, name and server id are null.
        updateUserInfo(null,null,null, map);
        showFAQ(faqId);
    }

    public static void showFAQList(){
        AIHelpSupport.showAllFAQSections(new FaqConfig.Builder()
                .setShowConversationMoment(ShowConversationMoment.AFTER_MARKING_UNHELPFUL).build());
    }

    public static void showFAQList(HashMap map){
        updateUserInfo(null,null,null, map);
        showFAQList();
    }

    /**
     * Only stores the id; nothing is sent until setUserName.
     */
    public static void setUserId(String uid) {
        ElvaServiceHelper.getInstance().userId = uid;
    }

    /**
     * Logs in with the stored userId, so setUserId must come first or the id sent is null.
     */
    public static void setUserName(String username) {
        ElvaServiceHelper.getInstance().userName = username;
        updateUserInfo(ElvaServiceHelper.getInstance().userId,
                ElvaServiceHelper.getInstance().userName, null, null);
    }

    /**
     * Logs in with only the server id as a decimal string; name and id are null.
     */
    public static void setServerId(int serverId){
        updateUserInfo(null,null,String.valueOf(serverId), null);
    }

    public static void setSDKLanguage(String language) {
        if (!TextUtils.isEmpty(language)) {
            AIHelpSupport.updateSDKLanguage(language);
        }
    }

    /**
     * Reorders its arguments so that gameObjectName comes second, and calls the private overload
     * with an empty language, which picks the three-argument initialize.
     */
    public static void internalInit(Activity context, String setAppId, String setDomain, String setAppKey, String gameObjectName) {
        setElvaCallback(gameObjectName);
        internalInit(context, gameObjectName, setAppId, setDomain, setAppKey, "");
    }

    /**
     * init passes app_secret as setAppId, domain2 as setDomain and appid_android as setAppKey.
     * Only the domain and the key, plus the language when it is non-empty, reach
     * AIHelpSupport.initialize.
     */
    private static void internalInit(Activity context, String gameObjectName, String setAppId, String setDomain, String setAppKey, String language) {
        setElvaCallback(gameObjectName);
        AIHelpSupport.registerAsyncEventListener(EventType.INITIALIZATION, getInstance().initListener);
        AIHelpSupport.registerAsyncEventListener(EventType.USER_LOGIN, getInstance().loginListener);
        AIHelpSupport.registerAsyncEventListener(EventType.ENTERPRISE_AUTH, getInstance().authListener);

        if(TextUtils.isEmpty(language)) {
            AIHelpSupport.initialize(context, setDomain, setAppKey);
        }
        else {
            AIHelpSupport.initialize(context, setDomain, setAppKey, language);
        }
    }

    /**
     * Calls UnityPlayer.UnitySendMessage by reflection; the method is static, so the class object
     * passed as receiver is ignored. A null message becomes "", a missing class or method is
     * silently swallowed, and an empty object or method name sends nothing.
     */
    private static void SendUnityMessage(String gameObjectName, String methodName, String message) {
        if(TextUtils.isEmpty(gameObjectName) || TextUtils.isEmpty(methodName)){
            return ;
        }
        if(message == null) {
            message = "";
        }
        Class c = null;
        Method method = null;
        try {
            c = Class.forName("com.unity3d.player.UnityPlayer");
            method =c.getDeclaredMethod("UnitySendMessage",String.class, String.class, String.class);
            method.invoke(c, gameObjectName,methodName,message);
        }catch(Throwable t){

        }
    }

    public static void registerDeviceToken(String deviceId, boolean isDebug) {
    }

    public static void setAllowUpload() {
    }

    public static void setAppId(String appId) {
    }

    public static void setEvaluateStar(int level) {
    }

    public static void setHostActivity(Activity activity) {
    }

    public static void setName(String name) {
    }

    public static void showConversation(String entryId, int entryType) {
    }

    /**
     * Elva's Conversation mode hands the uid and server id here; shown like the chat above.
     */
    public static void showConversation(String entryId, int entryType, HashMap map) {
        // entryId lands in userRole and so becomes the login user id, and entryType becomes the
        // server id string, e.g. 3 gives "3".
        showElvaChatServiceFrom2dx(null, null, entryId, null, entryType, null, map);
    }

    public static void showFAQSection(String sectionId) {
    }

    public static void showFAQSection(String sectionId, HashMap map) {
    }

    public static void useDevice() {
    }

}
