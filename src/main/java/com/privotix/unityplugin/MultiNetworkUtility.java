/*
 * Tracks the current internet-capable Wi-Fi and cellular networks and reports their handles to a
 * native callback. init requests a cellular network and registers listeners for both transports.
 * Each availability or loss updates the static fields and calls updateMultinetorkState, which
 * passes both handles to the function pointer set through
 * setUpdateMultinetorkStateFunctionPointer. While that pointer is 0, updates are dropped. The
 * multinetwork native library is loaded when the class is initialized.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import java.lang.reflect.Method;

public class MultiNetworkUtility {

    public static final String TAG = "MultiNetworkUtility";
    /**
     * Written from ConnectivityManager callbacks and read in updateMultinetorkState, which copies
     * each into a local before use.
     */
    private static Network wifiNetwork = null;
    private static Network cellularNetwork = null;
    /**
     * Native function pointer; 0 means none is registered.
     */
    private static long stateUpdateCallback = 0L;

    public MultiNetworkUtility() {
    }

    public static void init(Activity a){
        try {
            ConnectivityManager cm = (ConnectivityManager)a.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            // requestNetwork asks the system to keep a cellular network up even when Wi-Fi is the
            // default, so both can be used; this callback only records availability.
            cm.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {

                @Override
                public void onAvailable(Network network) {
                    cellularNetwork = network;
                    MultiNetworkUtility.updateMultinetorkState();
                }
            });

            builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            // registerNetworkCallback only listens without requesting a network, and it adds the
            // onLost handling that the request callback lacks.
            cm.registerNetworkCallback(builder.build(), new ConnectivityManager.NetworkCallback() {

                @Override
                public void onAvailable(Network network) {
                    cellularNetwork = network;
                    MultiNetworkUtility.updateMultinetorkState();
                }

                @Override
                public void onLost(Network network) {
                    // Cleared only when the lost network is the one stored, so losing an older
                    // network does not drop a newer one.
                    if (network.equals(cellularNetwork)) cellularNetwork = null;
                    MultiNetworkUtility.updateMultinetorkState();
                }
            });

            builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            cm.registerNetworkCallback(builder.build(), new ConnectivityManager.NetworkCallback() {

                @Override
                public void onAvailable(Network network) {
                    wifiNetwork = network;
                    MultiNetworkUtility.updateMultinetorkState();
                }

                @Override
                public void onLost(Network network) {
                    if (network.equals(wifiNetwork)) wifiNetwork = null;
                    MultiNetworkUtility.updateMultinetorkState();
                }
            });

        } catch (Throwable e) {
            Log.e(TAG, "init, Throwable: " + e.toString());
        }
    }

    /**
     * Starts as true and stays true if the reflective call fails, so an unknown state counts as
     * enabled.
     */
    public static boolean isMobileDataEnabled(Activity activity) {
        boolean mobileDataEnabled = true;
        try {
            // Get the ConnectivityManager
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

            // getMobileDataEnabled is not public, so it is called through reflection
            Class<?> cmClass = Class.forName("android.net.ConnectivityManager");
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            // The boxed result is turned into a string and parsed, so anything other than "true"
            // gives false; a null result throws, is caught, and leaves true.
            mobileDataEnabled = Boolean.parseBoolean(method.invoke(cm).toString());
        }
        catch (Throwable e){
            Log.e(TAG, "isMobileDataEnabled, Throwable: " + e.toString());
        }
        return mobileDataEnabled;
    }

    public static void setUpdateMultinetorkStateFunctionPointer(long callback){
        stateUpdateCallback = callback;
        Log.d(TAG, "setUpdateMultinetorkStateFunctionPointer, callback: " + stateUpdateCallback);
    }

    public static void updateMultinetorkState(){
        try {
            Network wifi = wifiNetwork;
            Network cellular = cellularNetwork;
            // A missing network is sent as 0; with Wi-Fi up and no cellular, the callback gets the
            // Wi-Fi handle and 0.
            long wifiPtr = wifi == null ? 0 : wifi.getNetworkHandle();
            long cellularPtr = cellular == null ? 0 : cellular.getNetworkHandle();
            if(stateUpdateCallback != 0){
                NativeUtility.invokeFunctionPointerLongLong(stateUpdateCallback, wifiPtr, cellularPtr);
            }
        }
        catch (Throwable e){
            Log.e(TAG, "updateMultinetorkState, Throwable: " + e.toString());
        }
    }

    public static int getSdkVersionSupportMultiNetwork(){
        return 1;
    }

    static {
        try {
            // A failed load is only logged and does not stop the class from initializing.
            System.loadLibrary("multinetwork");
        } catch (Throwable e) {
            Log.e(TAG, "static, loadLibrary, Throwable: " + e.toString());
        }
    }
}
