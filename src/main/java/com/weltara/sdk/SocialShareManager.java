/*
 * Static front end over a SocialShare instance for Unity: Init stores a context, Setup builds the
 * SocialShare from it once, and the share calls forward to it, doing nothing until Setup has
 * succeeded. Activity results are forwarded to SocialShare and, when SetCallback has named a Unity
 * object, reported to it as OnShareResult with a JSON body. mDebug gates all of this class's log
 * output and is also forwarded to SocialShare.
 */
package com.weltara.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.privotix.unityplugin.UnityHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SocialShareManager {
    private static final String TAG = "SocialShareManager";

    private static SocialShare mSocialShare = null;
    private static boolean mDebug = false;
    private static String mGameObjectName = null;
    /**
     * Only Setup reads it; changing it after Setup does not replace the existing SocialShare.
     */
    private static Context mContext = null;

    public static void SetDebug(boolean debug){
        mDebug = debug;
        SocialShare.SetDebug(debug);
    }
    /**
     * Unity object name for OnShareResult; a null or empty name turns the result message off.
     */
    public static void SetCallback(String callback){
        mGameObjectName = callback;
    }

    public static void Init(Context context){
        mContext = context;
    }
    public static void Setup(){
        if(mContext == null){
            if(mDebug) {
                Log.e(TAG, "Setup, context is null");
            }
            return;
        }
        // Built only once; later Setup calls keep the first instance even if Init supplied a new
        // context.
        if(mSocialShare == null) {
            mSocialShare = SocialShare.getInstance(mContext);
        }
    }
    public static void ShareText(String channel, String title, String content) {
        if(mSocialShare == null){
            if(mDebug) {
                Log.e(TAG, "shareText, mSocialShare is null");
            }
            return;
        }

        mSocialShare.shareText(channel, title, content);
    }

    public static void ShareSingleImage(String channel, String title, String content, String imagePath) {
        if(mSocialShare == null){
            if(mDebug) {
                Log.e(TAG, "ShareSingleImage, mSocialShare is null");
            }
            return;
        }

        mSocialShare.shareSingleImage(channel, title, content, imagePath);
    }

    public static void ShareMultipleImage(String channel, String title, String content, Map<String,Object> data) {
        if(mSocialShare == null){
            if(mDebug) {
                Log.e(TAG, "shareMultipleImage, mSocialShare is null");
            }
            return;
        }

        List<String> imagePathList = null;
        try {
            if (data != null) {
                // ImagePaths is one ";"-separated string; e.g. "a.png;;b.png" gives [a.png, b.png]
                // because empty pieces are skipped.
                String imagePathes = (String) data.get("ImagePaths");
                if(imagePathes != null && !imagePathes.isEmpty()) {
                    String[] imagePathArry = imagePathes.split(";");
                    if(imagePathArry != null) {
                        imagePathList = new ArrayList<>();

                        for(int i = 0; i < imagePathArry.length; i++){
                            String path = imagePathArry[i];
                            if(path != null && !path.isEmpty()){
                                imagePathList.add(path);
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable t){
            if(mDebug) {
                Log.e(TAG, "shareMultipleImage, error: " + t.toString());
            }
        }

        // imagePathList is still null when data or ImagePaths is missing, empty or not a String.
        mSocialShare.shareMultipleImage(channel, title, content, imagePathList);
    }

    public static void ShareVideo(String channel, String title, String content, String videoPath) {
        if(mSocialShare == null){
            if(mDebug) {
                Log.e(TAG, "ShareVideo, mSocialShare is null");
            }
            return;
        }

        mSocialShare.shareVideo(channel, title, content, videoPath);
    }

    /**
     * Forwards the result to SocialShare when it exists. Then, if a callback object is set, sends
     * e.g. {"requestCode":5,"resultCode":-1,"data":""} to its OnShareResult method.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(mDebug) {
            Log.d(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
        }
        if(mSocialShare != null){
            mSocialShare.onActivityResult(requestCode, resultCode, data);
        }

        if(mGameObjectName != null && !mGameObjectName.isEmpty()){

            Map<String,Object> map = new HashMap<>();
            map.put("requestCode", requestCode);
            map.put("resultCode",resultCode);
            String msg = "";
            if(data != null){
                // Only the Intent's toString text is sent; a null intent is sent as an empty
                // string.
                map.put("data",data.toString());
            }
            else {
                map.put("data","");
            }
            try {
                // If building the JSON fails, msg stays "" and OnShareResult still receives it.
                msg = new JSONObject(map).toString();
            }
            catch (Throwable t){
                if(mDebug) {
                    Log.e(TAG, "onActivityResult, error: " + t.toString());
                }
            }
            if(mDebug) {
                Log.w(TAG, "onActivityResult, msg: " + msg);
            }
            UnityHelper.SafeUnitySendMessage(SocialShareManager.mGameObjectName, "OnShareResult", msg);
        }
    }

}
