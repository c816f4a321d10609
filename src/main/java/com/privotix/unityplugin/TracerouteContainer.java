/*
 * Holds one hop's number, address and round-trip time strings, and builds a fresh JSON object from
 * them on every toString call.
 */
package com.privotix.unityplugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * One traceroute hop; toString gives the JSON text that Unity receives in OnTraceRtInfo.
 */
public class TracerouteContainer {
    private final int mHop;
    private final String mIp;
    private final List<String> mTimes;

    public TracerouteContainer(int hop, String ip, List<String> times) {
        mHop = hop;
        mIp = ip;
        // The list is kept by reference, so later changes to it by the caller show up in toString.
        mTimes = times;
    }

    public String getIp() {
        return mIp;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("hop", mHop);
            json.put("ip", mIp);
            json.put("times", new JSONArray(mTimes));
        } catch (JSONException ex) {
            // put fails only for non-finite numbers, which these fields cannot hold
        }
        return json.toString();
    }
}
