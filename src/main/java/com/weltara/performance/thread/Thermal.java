/*
 * Exposes Android's thermal status and thermal headroom (API 30 and up) to Unity as ints. Init
 * must run first: it fetches the PowerManager from Unity's current activity and sets the available
 * flag only when a current headroom reading is a positive number. Until then every getter returns
 * 0 and listener registration does nothing. Headroom floats are scaled by 100 and rounded, and the
 * last good value stands in for NaN readings.
 */
package com.weltara.performance.thread;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class Thermal{
    private static final String TAG = "Thermal";
    private static PowerManager powerManager;
    private static boolean available = false;
    /**
     * Last scaled headroom; Init seeds it, and it is returned when a later reading is NaN.
     */
    private static int lastThermal = 0;
    public interface OnStatusChangedListener {
        void onThermalStatusChanged(int status);
    }
    public static boolean Init(){
        available = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            try {
                Activity act = UnityPlayer.currentActivity;
                if (act == null || act.isFinishing() || act.isDestroyed()) {
                    Log.e(TAG, "Init: Activity is null or finishing/destroyed");
                    return false;
                }
                powerManager = (PowerManager) act.getSystemService(Context.POWER_SERVICE);
                
                if (powerManager == null) {
                    Log.e(TAG, "Init: PowerManager is null");
                    return false;
                }
                
                // Zero forecast seconds asks for the current headroom; a NaN or non-positive value
                // leaves the feature off.
                float cont = powerManager.getThermalHeadroom(0);
                if (!Float.isNaN(cont) && cont > 0)
                {
                    available = true;
                    ThermalHeadroom2Int(cont);
                }
            } catch (Exception e) {
                Log.e(TAG, "Init exception: " + e.getMessage());
                available = false;
            }
        }
        return available;
    }
    public static int GetThermalStatus(){
        if (!available)
        {
            return 0;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            return powerManager.getCurrentThermalStatus();
        }
        else
        {
            return 0;
        }
    }
    public static void AddStatusChangedListener(OnStatusChangedListener listener){
        if (!available)
        {
            return;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            // The method reference wraps the listener in a new PowerManager listener, so calling
            // this twice with the same object registers it twice.
            powerManager.addThermalStatusListener(listener::onThermalStatusChanged);
        }
    }
    public static int GetThermalHeadroom(){
        if (!available)
        {
            return 0;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            return ThermalHeadroom2Int(powerManager.getThermalHeadroom(0));
            
        }
        else {
            return 0;
        }
    }
    /**
     * delay is passed to getThermalHeadroom as the forecast horizon in seconds.
     */
    public static int GetThermalHeadroomForecast(int delay){
        if (!available)
        {
            return 0;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            
            return ThermalHeadroom2Int(powerManager.getThermalHeadroom(delay));
            
        }
        else {
            return 0;
        }
    }
    private static int ThermalHeadroom2Int(float f){
        if (Float.isNaN(f))
        {
            return lastThermal;
        }
        else {
            // For example, 0.853 becomes Math.round(85.3) = 85, and 1.0 becomes 100.
            lastThermal = Math.round(f * 100);
            return lastThermal;
        }
    }
}
