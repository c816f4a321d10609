/*
 * Keeps a registry of crash reporting providers keyed by type name and passes calls on to them.
 * init takes a type and parameters, either as a JSON string or as a map, and loads the provider
 * class by reflection. It passes on the debug flag and a forwarding notify listener when the
 * provider offers them, runs the provider's init, and registers the provider only if that call
 * returns. setUserInfo and sendUncaughtException then reach every registered provider, and
 * isAvailable tests the registry. The static helpers throw test exceptions on the UI thread or a
 * new thread, and log the chain of installed uncaught exception handlers.
 */
package com.weltara.sdk.crashlytics;

import android.content.Context;
import android.util.Log;

import com.weltara.sdk.crashlytics.base.CrashlyticsBase;
import com.weltara.sdk.crashlytics.base.CrashlyticsType;
import com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil;
import com.weltara.sdk.tools.ActivityUtil;
import com.weltara.sdk.tools.JsonUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class CrashlyticsManager {
    private static String TAG = "CrashlyticsManager";
    private static CrashlyticsManager mInstance = null;
    private boolean mDebug = false;
    private Context mContext = null;
    /**
     * Keyed by CrashlyticsType.getName(). A provider is put here only after its init call
     * returned, so being present means it is initialized.
     */
    private Map<String, CrashlyticsBase> mCrashlytics = null;
    private Map<String, String> mConfigs = null;

    private CrashlyticsBase.NotifyListener mNotifyListener = null;

    /**
     * The native library load is attempted once per instance, and a failure is only logged. The
     * context comes from the current activity; init fetches it again if it is still null.
     */
    private CrashlyticsManager() {
        try {
            System.loadLibrary("MufSDK");
        } catch (Throwable e) {
            Log.e(TAG, "loadLibrary, MufSDK, Throwable: " + e.toString());
        }

        if (mCrashlytics == null) {
            mCrashlytics = new HashMap<String, CrashlyticsBase>();
        }

        if (mContext == null) {
            mContext = ActivityUtil.getInstance().getCurrentActivity();
        }
    }

    public static CrashlyticsManager getInstance() {
        if (null == mInstance) {
            mInstance = new CrashlyticsManager();
        }

        return mInstance;
    }

    /**
     * Providers receive the flag only when they are initialized. A later change reaches
     * MufCrashlyticsUtil but not providers that are already loaded.
     */
    public void setDebug(boolean debug) {
        mDebug = debug;
        MufCrashlyticsUtil.setDebug(debug);
    }

    public interface ReportCallback {
        void onCallback(String crashlytics, HashMap<String, String> status);
    }

    //For callback of report.
    public void setNotifyListener(CrashlyticsBase.NotifyListener l) {
        // Providers hold a wrapper that reads this field at each callback. Setting or replacing it
        // after init still takes effect, and setting it to null silences callbacks.
        mNotifyListener = l;
    }

    public void init(String crashlyticsType, String parametersJsonStr) {
        if (null == crashlyticsType || crashlyticsType.isEmpty()) {
            if (mDebug) {
                Log.e(TAG, "init, crashlyticsType is null or empty");
            }
            return;
        }

        if (null == parametersJsonStr || parametersJsonStr.isEmpty()) {
            if (mDebug) {
                Log.e(TAG, "init, parametersJsonStr is null or empty");
            }
            return;
        }

        try {
            //Convert json string to Map object.
            JSONObject jsonObject = new JSONObject(parametersJsonStr);
            HashMap<String, Object> parameters = JsonUtil.jsonToHashMap(jsonObject);
            // Enum.valueOf matches constant names exactly, so the type string is lowercased first:
            // "ABC" is looked up as "abc". An unknown name or malformed JSON throws, and the error
            // is only logged.
            CrashlyticsType type = Enum.valueOf(CrashlyticsType.class, crashlyticsType.toLowerCase());

            init(type, parameters);
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "init, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Each type is initialized once; later calls for the same getName() return early and ignore
     * their parameters. The provider is loaded as com.weltara.sdk.crashlytics.<name>.<clazz name>.
     */
    public void init(CrashlyticsType crashlyticsType, HashMap<String, Object> parameters) {
        if (null == crashlyticsType) {
            if (mDebug) {
                Log.e(TAG, "init, crashlyticsType is null");
            }
            return;
        }

        if (null == parameters || parameters.isEmpty()) {
            if (mDebug) {
                Log.e(TAG, "init, parameters is null or empty");
            }
            return;
        }

        String type = null;
        String clazz = null;

        try {
            if (mContext == null) {
                mContext = ActivityUtil.getInstance().getCurrentActivity();
            }

            type = crashlyticsType.getName();

            if (mCrashlytics.containsKey(type)) {
                if (mDebug) {
                    Log.w(TAG, "init, type: " + type + " is inited");
                }
                return;
            }

            clazz = crashlyticsType.getClazzName();
        }
        catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "init, Throwable: " + e.toString());
            }
            return;
        }

        try {
            Class<?> cl = Class.forName("com.weltara.sdk.crashlytics." + type + "." + clazz);
            // getDeclaredMethod throws when the class declares no getInstance, which ends this
            // init in the outer catch. A provider therefore needs that method, even though a null
            // result from it falls back to newInstance.
            Method method = cl.getDeclaredMethod("getInstance");

            Object object = null;
            if (method != null) {
                // invoke ignores the receiver for a static method, so passing the Class object
                // works as long as getInstance is static.
                object =  method.invoke(cl);
            }

            if (null == object) {
                object = cl.newInstance();
            }

            try {
                // This hook is optional. getMethod also finds inherited public methods, and when
                // the method is absent the exception is caught here so init still proceeds.
                Method methodSetDebug = cl.getMethod("setDebug", boolean.class);
                if (null != methodSetDebug) {
                    methodSetDebug.invoke(object, mDebug);
                }
            }
            catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "init, setDebug, Throwable: " + e.toString());
                }
            }

            try {
                Method methodSetNotifyListener = cl.getMethod("setNotifyListener", CrashlyticsBase.NotifyListener.class);
                if (null != methodSetNotifyListener) {
                    // The provider gets this wrapper, not mNotifyListener itself, so later
                    // listener changes reach it without a new init.
                    methodSetNotifyListener.invoke(object, new CrashlyticsBase.NotifyListener() {
                        @Override
                        public void onHandleException(CrashlyticsType type, HashMap<String, String> status) {
                            if (null != mNotifyListener) {
                                mNotifyListener.onHandleException(type, status);
                            }
                        }

                        @Override
                        public void onHandleANR(CrashlyticsType type, HashMap<String, String> status) {
                            if (null != mNotifyListener) {
                                mNotifyListener.onHandleANR(type, status);
                            }
                        }
                    });
                }
            }
            catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "init, setNotifyListener, Throwable: " + e.toString());
                }
            }

            // Unlike the optional hooks, init must be declared on the provider class itself. An
            // inherited init is not found, and the provider is then not registered.
            method = cl.getDeclaredMethod("init", Context.class, HashMap.class);
            method.invoke(object, mContext, parameters);

            // The cast throws for a class that is not a CrashlyticsBase. In that case the provider
            // has already run init but stays unregistered, so a later init call for the same type
            // loads it again.
            mCrashlytics.put(type, (CrashlyticsBase)object);

            if (mDebug) {
                Log.d(TAG, "init, type: " + type + ", count: " + mCrashlytics.size());
            }
        }
        catch (Throwable e) {
            try {
                if (mDebug) {
                    Log.e(TAG, "init, can not init: " + type + ", from: " + clazz + ", Throwable: " + e.toString());
                }

                return;
            }
            catch (Throwable ee) {
                if(mDebug) {
                    Log.e(TAG, "init, Throwable: " + ee.toString());
                }
            }
        }
    }

    public void setUserInfo(String userInfoJson) {
        if (null == userInfoJson || userInfoJson.isEmpty()) {
            if (mDebug) {
                Log.e(TAG, "setUserinfo, parameters is null or empty");
            }
            return;
        }

        if (null != mCrashlytics) {
            try {
                //Convert json string to Map object.
                JSONObject jsonObject = new JSONObject(userInfoJson);
                // The JSON is parsed once, and every provider gets the same map. Invalid JSON is
                // logged and no provider is called. One provider's failure is ignored without a
                // log line, and the others still run.
                HashMap<String, Object> userInfoParameters = JsonUtil.jsonToHashMap(jsonObject);

                Iterator<CrashlyticsBase> iterator = mCrashlytics.values().iterator();
                while (iterator.hasNext()) {
                    CrashlyticsBase value = iterator.next();
                    if (value != null) {
                        try {
                            value.setUserInfo(userInfoParameters);
                        }
                        catch (Throwable e) {
                        }
                    }
                }
            }
            catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "setUserinfo, Throwable: " + e.toString());
                }
            }
        }
    }

    public boolean isAvailable(String crashlyticsType) {
        boolean result = false;

        try {
            if (null != crashlyticsType && !crashlyticsType.isEmpty()) {
                // Registry keys come from getName(), so a match needs that name to equal the
                // lowercased input.
                crashlyticsType = crashlyticsType.toLowerCase();
                if (mCrashlytics.containsKey(crashlyticsType)) {
                    result = true;
                }
            }
        }
        catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "isAvailable, Throwable: " + e.toString());
            }
        }

        return result;
    }

    public void sendUncaughtException(Thread t, Throwable e) {
        if (null == t) {
            // A null thread is replaced with the calling thread. The throwable is passed on as
            // given, even when it is null.
            t = Thread.currentThread();
        }

        if (null != mCrashlytics && mCrashlytics.size() > 0) {
            Iterator<CrashlyticsBase> iterator = mCrashlytics.values().iterator();
            while (iterator.hasNext()) {
                CrashlyticsBase value = iterator.next();
                // Each provider is called inside its own try, so one failure does not stop the
                // others.
                try {
                    value.SendUncaughtException(t, e);
                }
                catch (Throwable ee) {
                    if (mDebug) {
                        Log.e(TAG, "sendUncaughtException, Throwable: " + ee.toString());
                    }
                }
            }
        }
    }

    public static void MainThreadThrowable() {
        // Sleeps 500 ms on the UI thread, blocking it, then throws a RuntimeException stamped with
        // the current GMT time. Nothing catches the exception, so it reaches the main thread's
        // uncaught exception handling.
        ActivityUtil.runTaskOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (Throwable e) {

                }

                long time = System.currentTimeMillis();
                Date d = new Date(time);

                throw new RuntimeException("Test MainThread Exception, " + d.toGMTString());
            }
        });
    }

    public static void threadThrowable() {
        // Runs the same test on a new thread. That thread sets no handler of its own, so its
        // exception goes to the default handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (Throwable e) {

                }

                long time = System.currentTimeMillis();
                Date d = new Date(time);

                throw new RuntimeException("Test Thread Exception, " + d.toGMTString());//NEW Thread.
            }
        }).start();
    }

    /**
     * Logs the default handler, then follows the chain. A handler found in one of its fields, or
     * in a field of a field's value, becomes the next one logged. The walk ends when neither level
     * holds one, or when the handler found was logged before.
     */
    public static void printUncaughtExceptionHandlers() {
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Comparing by identity keeps handlers with their own equals apart. A handler that was
        // seen before stops the walk, so a cycle in the chain ends the loop.
        Set<Thread.UncaughtExceptionHandler> logged = Collections.newSetFromMap(new IdentityHashMap<>());
        while (logged.add(defaultHandler)) {
            Log.e(TAG, "UncaughtExceptionHandler " + defaultHandler.getClass().getName());
            boolean hasParent = false;
            // Only fields declared by the handler's own class are scanned, not those of its
            // superclasses. Static fields are read too, because Field.get ignores the receiver for
            // them.
            Field[] fields = defaultHandler.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                try {
                    Object fieldObj = field.get(defaultHandler);
                    if (fieldObj instanceof Thread.UncaughtExceptionHandler) {
                        hasParent = true;
                        defaultHandler = (Thread.UncaughtExceptionHandler) fieldObj;
                        break;
                    } else {
                        // A null field value makes getClass throw here. The exception is printed,
                        // and the scan moves on to the next field.
                        Field[] valueFields = fieldObj.getClass().getDeclaredFields();
                        for (Field valueField : valueFields) {
                            valueField.setAccessible(true);
                            Object valueFieldObj = valueField.get(fieldObj);
                            if (valueFieldObj instanceof Thread.UncaughtExceptionHandler) {
                                hasParent = true;
                                defaultHandler = (Thread.UncaughtExceptionHandler) valueFieldObj;
                                break;
                            }
                        }
                        if (hasParent) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Neither level held a handler, so the current handler is the end of the chain.
            if (!hasParent) {
                break;
            }
        }
    }
}
