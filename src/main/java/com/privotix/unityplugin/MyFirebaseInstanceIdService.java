/*
 * Caches the Firebase Cloud Messaging registration token for callers. getToken returns the cached
 * token or asks FirebaseMessaging for it, blocking the calling thread for up to 3000 ms. If the
 * token is still empty after the wait, the caller's callback is kept in a static field and
 * notified when the pending request later completes with a token. setToken lets other code store a
 * token in the cache and ignores null or empty values.
 */
package com.privotix.unityplugin;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.weltara.sdk.Utile;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MyFirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseInstanceIdService";
    /**
     * An empty string means no token yet; every read checks for both null and empty.
     */
    private static String mToken = "";
    private static IFirebaseTokenRefreshedCallback mTokenRefreshedCallback = null;
    public static void setToken(final String token){
        if(Utile.isDebug()) {
            Utile.LogWarn(TAG, "setToken: " + token);
        }
        if(token != null && !token.isEmpty()){
            mToken = token;
        }
    }

    public static String getToken(){
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "getToken...");
        }
        // Waits for at most 3000 ms and leaves no callback, so an empty result is simply returned.
        String result = getTokenWithTimeout(3000, null);
        if (Utile.isDebug() && (result == null || result.isEmpty())) {
            Utile.LogWarn(TAG, "getToken, can not get token in 3000 milliseconds");
        }
        return result;
    }

    /**
     * Returns the cache at once when it is filled. Otherwise a latch of count 1 is released by
     * onComplete on success or failure, so await ends early on any completion; with timeout 3000
     * and a reply after 800 ms, the call returns after about 800 ms.
     */
    public static String getTokenWithTimeout(long timeout, IFirebaseTokenRefreshedCallback callback){
        if(mToken != null && !mToken.isEmpty()){
            return mToken;
        }

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG,"getTokenWithTimeout, token is empty...");
        }

        final CountDownLatch countDownLatch = new CountDownLatch(1);

        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    try{
                        if (task != null && task.isSuccessful()) {
                            mToken = task.getResult();
                            if (Utile.isDebug()) {
                                Utile.LogWarn(TAG,"getTokenWithTimeout, onComplete, token: " + mToken);
                            }
                        }
                    }
                    catch (Throwable e){
                        if (Utile.isDebug()) {
                            Utile.LogError(TAG, "getTokenWithTimeout, 1, Throwable: " + e.toString());
                        }
                    }
                    // A callback left by an earlier timed-out call is notified only if a token
                    // arrived, and is cleared in either case, so it fires at most once.
                    if(mTokenRefreshedCallback != null){
                        if(mToken != null && !mToken.isEmpty()){
                            try {
                                mTokenRefreshedCallback.onNotify("onComplete", mToken);
                            } catch (Throwable e) {
                                if (Utile.isDebug()) {
                                    Utile.LogError(TAG, "getTokenWithTimeout, onNotify, Throwable: " + e.toString());
                                }
                            }
                        }
                        mTokenRefreshedCallback = null;
                    }
                    countDownLatch.countDown();
                }
            });
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getTokenWithTimeout, 0, Throwable: " + e.toString());
            }
        }

        try {
            // The result of await is not checked; the cache check below treats a timeout and a
            // failed task the same way.
            countDownLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getTokenWithTimeout, wait, Throwable: " + e.toString());
            }
        }

        if(mToken == null || mToken.isEmpty()){
            // The callback is kept for a completion that arrives after the timeout; a later call
            // replaces it.
            mTokenRefreshedCallback = callback;
            if (Utile.isDebug()) {
                Utile.LogWarn(TAG, "getTokenWithTimeout, token is still empty after timeout: " + timeout + " milliseconds");
            }
        }
        else {
            // A token is present, so any stored callback is dropped.
            mTokenRefreshedCallback = null;
        }
        return mToken;
    }

}
