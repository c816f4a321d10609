/*
 * Collects device parameters into a string map that is filled off the main thread, and serves them
 * by key or as one query-style string. Init starts a RunnableThread with the context on a
 * one-thread executor, and only on its first call. mDeviceParameters stays null until SetParams
 * hands over a map, and both getters return "" before then. A single ReentrantLock guards the map
 * reference, the writes made through the add helpers, and the reads in GetParams, IsFinished and
 * LazyGetAll.
 */
package com.weltara.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public class DeviceInformation {

    private static boolean mIsInited = false;

    private static ReentrantLock mThreadLock = new ReentrantLock();
    private static RunnableThread mRunnableThread = null;
    private static Map<String, String> mDeviceParameters = null;

    public static Activity mStaticContext = null;

    public static void SetParams(Map<String, String> map){
        mThreadLock.lock();
        mDeviceParameters = map;
        mThreadLock.unlock();
    }

    /**
     * Null strings are stored as "", so a value written here is never null.
     */
    public static void addString(Map<String, String> map, String name, String str) {
        mThreadLock.lock();
        try {
            if(str == null) {
                map.put(name, "");
            }
            else {
                map.put(name, str);
            }
        } catch (Exception e) {
        }
        mThreadLock.unlock();
    }

    /**
     * Booleans become "1" or "0" through addLong; null becomes "".
     */
    public static void addBoolean(Map<String, String> map, String name, Boolean b) {
        if(b == null) {
            DeviceInformation.addString(map, name, "");
            return;
        }
        DeviceInformation.addLong(map, name, b ? 1 : 0);
    }

    /**
     * Negative numbers are stored as "" rather than as digits, e.g. -1 gives "" and 42 gives "42".
     */
    public static void addLong(Map<String, String> map, String name, long l) {
        if(l < 0) {
            DeviceInformation.addString(map, name, "");
            return;
        }
        DeviceInformation.addString(map, name, Long.toString(l));
    }

    /**
     * The activity is replaced on every call, even after the first, while the worker thread is
     * started only once.
     */
    public static void Init(Context context, Activity staticContext){
        mStaticContext = staticContext;
        if(true == mIsInited) {
            return ;
        }
        ExecutorService newSingleThreadExecutor = Executors.newFixedThreadPool(1);
        mRunnableThread = new RunnableThread(context);
        newSingleThreadExecutor.execute(mRunnableThread);
        mIsInited = true;
    }

    public static String GetParams(String str){
        String result = "";
        if(false == mIsInited) {
            MufLog.error("Must init first");
            return result;
        }
        if(mDeviceParameters == null) {
            MufLog.error("Please wait util thread finish");
            return result;
        }

        if (str == null || str.isEmpty()){
            MufLog.error("param must not be nil or empty");
            return result;
        }

        mThreadLock.lock();
        if(mDeviceParameters.containsKey(str)) {
            result = mDeviceParameters.get(str);
        }
        else {
            MufLog.error("Don't have key " + str);
        }
        mThreadLock.unlock();
        return result;
    }

    public static boolean IsFinished(){
        mThreadLock.lock();
        boolean result = mDeviceParameters != null;
        mThreadLock.unlock();
        return result;
    }

    /**
     * Joins entries as key=value pairs separated by "&" in the map's iteration order, e.g. {a=1,
     * b=2} may give "a=1&b=2"; keys and values are written as is.
     */
    public static String LazyGetAll(){
        String result = "";
        if(false == mIsInited) {
            Log.e("Native", "Must init first");
            return result;
        }
        if(mDeviceParameters == null) {
            Log.e("Native", "Please wait util thread finish");
            return result;
        }

        mThreadLock.lock();
        for(Map.Entry<String,String> cursor : mDeviceParameters.entrySet()) {
            String temp = cursor.getKey() + "=" + cursor.getValue();
            if(!result.isEmpty()) {
                result = result + "&" + temp;
            }
            else {
                result = temp;
            }
        }
        mThreadLock.unlock();

        return result;
    }
}
